/*
 * Follows a copied phone number from the strip to a second paired phone. The shared networking
 * service gets a pad and a phone as trusted devices. The static continuity service is then told of
 * a connection request and must start MiContinuityService. A copy afterwards brings up a strip
 * whose devices group has one entry. Tapping that entry must lead to a tel: VIEW intent for the
 * copied number, and the test polls the looper until it appears.
 */
package com.miui.contentextension.clipboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import com.miui.contentextension.App;
import com.miui.contentextension.R;
import com.miui.contentextension.services.TextContentExtensionService;
import com.xiaomi.continuity.IStaticConfigService;
import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowActivityManagerNativeRecorder.class)
public class SendToDeviceTest {
    private ServiceController<TextContentExtensionService> mService;

    @After
    public void tearDown() {
        ClipboardPhone.finish(mService);
    }

    @Test
    public void copiedPhoneNumberSentToPairedPhoneOpensItsDialer() throws Exception {
        // The application is fetched directly because the secure settings and trusted devices are
        // set before ClipboardPhone.setUp runs.
        App app = (App) org.robolectric.RuntimeEnvironment.getApplication();
        Settings.Secure.putInt(app.getContentResolver(), "settings_key_interconnection_privacy_state", 1);
        Settings.Secure.putInt(app.getContentResolver(), "pref_key_connectivity_service_state", 1);
        // NETWORKING is process-wide, so the pad may already be there from an earlier test.
        if (ClipboardPhone.NETWORKING.getTrustedDeviceList().isEmpty()) {
            ClipboardPhone.NETWORKING.addTrustedDevice(new TrustedDeviceInfo("peer", "Pad", 2));
        }
        // With the pad there are now two trusted devices, yet only one entry is expected in the
        // devices group below.
        ClipboardPhone.NETWORKING.addTrustedDevice(new TrustedDeviceInfo("phone2", "Second phone", 1));
        ClipboardPhone.setUp(true);
        // Drops the starts recorded during setUp, so the next started service read is the one the
        // connection request causes.
        shadowOf(app).clearStartedServices();

        // the receiving side: the system asks the app's static service for a connection
        IStaticConfigService listener = (IStaticConfigService) Robolectric.buildService(StaticMiContinuityService.class)
                .create().get().onBind(new Intent("com.xiaomi.continuity.action.STATIC_CONFIG_ACTION"));
        // The request names this app's ContentExtensionService, the same service name the link
        // switch test looks up.
        Bundle extras = new Bundle();
        extras.putParcelable("com.xiaomi.continuity.EXTRA_SERVICE_NAME", new ServiceName.Builder()
                .setName("ContentExtensionService").setPackageName(app.getPackageName()).build());
        listener.onNotify(new Intent("com.xiaomi.continuity.action.REQUEST_CONNECTION").putExtras(extras));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MiContinuityService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Cleared again so startRequestedService finds the copy's start without the connection
        // step's starts in its way.
        shadowOf(app).clearStartedServices();

        ClipboardPhone.copy(app, "13800138000");
        mService = ClipboardPhone.startRequestedService(app);
        ViewGroup devices = ClipboardPhone.waitForStrip(app, R.id.devices_group).findViewById(R.id.devices_group);
        assertEquals(1, devices.getChildCount());

        devices.getChildAt(0).performClick();
        // The dial intent is not started at once on the click, so the looper is idled until an
        // activity start is recorded.
        ClipboardPhone.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:13800138000", dial.getDataString());
    }
}
