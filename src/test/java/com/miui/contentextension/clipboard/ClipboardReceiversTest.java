/*
 * Checks the broadcast receivers around the clipboard without showing the strip. A phone-pad
 * intent built by ClipboardUtils.generatePhonePadIntent must open the dialer or the browser,
 * depending on its type. The link switch receiver must publish or withdraw the service on the
 * shared networking service and set a global flag. A copy made before the clipboard privacy
 * consent must ask for consent instead of passing the text on. Each test idles the main looper
 * after sending, so queued broadcasts have run before anything is checked.
 */
package com.miui.contentextension.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.miui.contentextension.App;
import com.miui.contentextension.R;
import com.miui.contentextension.clipboard.utils.ClipboardUtils;
import com.miui.contentextension.setting.cta.PrivacyClipboardActivity;
import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.networking.NetworkingManager;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipboardReceiversTest {

    @Test
    public void phoneNumberFromPairedDeviceOpensTheDialer() {
        App app = ClipboardPhone.setUp(true);
        // Type 3 carries a phone number; the started activity is a VIEW on a tel: URI, not a DIAL
        // intent.
        app.sendBroadcast(ClipboardUtils.generatePhonePadIntent(3, "10086"));
        shadowOf(Looper.getMainLooper()).idle();

        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        // Besides opening the dialer, the receiver must send this cancel action to the package
        // named here.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.xiaomi.mirror".equals(i.getPackage())
                && "com.xiaomi.mirror.ACTION_CANCEL_EXTRACT_TEXT_NOTIFICATION".equals(i.getAction())));
    }

    @Test
    public void pairedDeviceLinkOpensBrowserAndOtherTypesNothing() {
        App app = ClipboardPhone.setUp(true);
        // Types 2 and 4 are sent together, and only the link may open something.
        app.sendBroadcast(ClipboardUtils.generatePhonePadIntent(2, "www.example.com"));
        app.sendBroadcast(ClipboardUtils.generatePhonePadIntent(4, "amy@example.com"));
        shadowOf(Looper.getMainLooper()).idle();

        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("http://www.example.com", open.getDataString());
        assertTrue(open.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The email of type 4 starts no second activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void miLinkSwitchAdvertisesTheServiceAndSetsTheFlag() {
        App app = ClipboardPhone.setUp(true);
        // NETWORKING lives for the whole process, so the pad is added only if an earlier test has
        // not already added it.
        if (ClipboardPhone.NETWORKING.getTrustedDeviceList().isEmpty()) {
            ClipboardPhone.NETWORKING.addTrustedDevice(new TrustedDeviceInfo("peer", "Pad", 2));
        }
        ServiceName name = new ServiceName.Builder().setName("ContentExtensionService")
                .setPackageName(app.getPackageName()).build();
        // Both secure settings are 1 here. The -1 default in the global reads tells an absent flag
        // apart from 0.
        Settings.Secure.putInt(app.getContentResolver(), "settings_key_interconnection_privacy_state", 1);
        Settings.Secure.putInt(app.getContentResolver(), "pref_key_connectivity_service_state", 1);
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, MiLinkSwitchBroadcastReceiver.class)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "ContinuityEnabledByContentExtention", -1));
        assertNotNull(NetworkingManager.getInstance(app).getServiceInfo("peer", name));

        // Turning off only the connectivity state must clear the flag and remove the service info
        // for "peer".
        Settings.Secure.putInt(app.getContentResolver(), "pref_key_connectivity_service_state", 0);
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, MiLinkSwitchBroadcastReceiver.class)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), "ContinuityEnabledByContentExtention", -1));
        assertNull(NetworkingManager.getInstance(app).getServiceInfo("peer", name));
    }

    @Test
    public void copyBeforeClipboardPrivacyIsAcceptedAsksForIt() {
        // false leaves the clipboard privacy consent unset.
        App app = ClipboardPhone.setUp(false);
        ClipboardPhone.copy(app, "13800138000");

        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(PrivacyClipboardActivity.class.getName(), prompt.getComponent().getClassName());
        // The prompt must carry the add_douyin_entity string resource in its update_info extra.
        assertEquals(app.getString(R.string.add_douyin_entity), prompt.getStringExtra("update_info"));
        // Bindings are recorded as started services too; none of them may carry the copied text in
        // clipboard_data.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null;
                started = shadowOf(app).getNextStartedService()) {
            assertNull(started.getStringExtra("clipboard_data"));
        }
    }
}
