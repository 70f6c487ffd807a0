/*
 * Checks the privacy policy screen reached from the main settings screen. Its entries open the
 * policy pages, and revoking consent runs a timed confirmation dialog, contacts the consent server
 * and reports back to the main screen. setUp turns consent and both features on, taps the main
 * screen's privacy entry and keeps the intent started with request code 101, so each test opens
 * the policy screen exactly as the main screen launched it. The result travels back by feeding the
 * policy screen's result code into the kept main screen. tearDown resets the server refusal so it
 * cannot reach the next test.
 */
package com.miui.contentextension.setting.activity;

import static com.miui.contentextension.setting.activity.Screens.pref;
import static com.miui.contentextension.setting.activity.Screens.shown;
import static com.miui.contentextension.setting.activity.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;

import com.miui.contentextension.App;
import com.miui.contentextension.R;
import com.miui.contentextension.TestServer;
import com.miui.contentextension.utils.CtaAndPrivacyUpdateUtil;
import com.miui.contentextension.utils.PreferenceUtil;
import com.miui.contentextension.utils.TaplusSettingUtils;
import com.miui.contentextension.utils.Utils;
import com.miui.privacypolicy.PrivacyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {
    private final Screens mScreens = new Screens();
    private App mApp;
    private MainSettingsActivity mMain;
    private Intent mPolicyIntent;

    @Before
    public void setUp() {
        mApp = (App) RuntimeEnvironment.getApplication();
        // Consent given and both features on: the privacy entry is enabled.
        CtaAndPrivacyUpdateUtil.setCtaOpen(mApp, true);
        TaplusSettingUtils.setTaplusEnableStatus(mApp, true);
        TaplusSettingUtils.setClipboardSettings(mApp, true);
        // The main screen stays open through each test so it can receive the revoke result later.
        mMain = mScreens.open(MainSettingsActivity.class);
        tap(mMain, "privacy_policy_pref");
        ShadowActivity.IntentForResult started = shadowOf(mMain).getNextStartedActivityForResult();
        // The request code is checked, and the same intent is reused later as the key for routing
        // the result back to the main screen.
        assertEquals(101, started.requestCode);
        mPolicyIntent = started.intent;
    }

    @After
    public void tearDown() {
        // The refusal is set through a static call, so it is reset here rather than left to the
        // next test.
        PrivacyManager.setRefuseRevoke(false);
        mScreens.closeAll();
    }

    /**
     * Returns whatever dialog the revoke entry opened. That is the countdown confirmation, or the
     * notice when there is no network.
     */
    private AlertDialog tapRevoke(PrivacyPolicyActivity policy) {
        tap(policy, "key_revoke_privacy_policy");
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void policyAndThirdPartyEntriesOpenTheirPages() {
        PrivacyPolicyActivity policy = mScreens.open(PrivacyPolicyActivity.class, mPolicyIntent);
        assertEquals(mApp.getString(R.string.privacy_policy_setting), policy.getTitle());

        tap(policy, "key_check_privacy_policy");
        Intent page = shadowOf(policy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The policy entry opens the URL from Utils.getPrivacyUrl(false), and the third-party
        // entry opens the one from getPrivacyUrl(true).
        assertEquals(Utils.getPrivacyUrl(false), page.getDataString());

        tap(policy, "key_third_party_desc");
        assertEquals(Utils.getPrivacyUrl(true), shadowOf(policy).getNextStartedActivity().getDataString());
    }

    @Test
    public void revokeAfterTheCountdownClearsDataAndTheMainScreenTurnsOff() throws Exception {
        // consent given on a pick's screen is not recorded with the consent server; the revoke is still taken
        PrivacyPolicyActivity policy = mScreens.open(PrivacyPolicyActivity.class, mPolicyIntent);
        assertTrue(shown(policy, "key_revoke_privacy_policy"));

        AlertDialog dialog = tapRevoke(policy);
        // The withdraw action sits on the negative button.
        Button revoke = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // After 3 simulated seconds the button is still disabled and reads Withdraw (7) or
        // Withdraw (8). After 8 more seconds, 11 in all, it is enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(revoke.isEnabled());
        assertTrue(revoke.getText().toString().matches("Withdraw \\([78]\\)"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(revoke.isEnabled());

        revoke.performClick();
        // The revoke completes asynchronously, so the test polls until the screen finishes. The
        // screen then carries result code 102, and consent is cleared.
        TestServer.waitFor(policy::isFinishing);
        assertEquals(102, shadowOf(policy).getResultCode());
        assertFalse(CtaAndPrivacyUpdateUtil.isCtaOpen(mApp));

        // Delivering 102 to the main screen under the original intent turns both checkboxes and
        // both stored feature flags off.
        shadowOf(mMain).receiveResult(mPolicyIntent, 102, null);
        Screens.idle();
        assertFalse(((CheckBoxPreference) pref(mMain, "enable_taplus_pref")).isChecked());
        assertFalse(((CheckBoxPreference) pref(mMain, "enable_clipboard_pref")).isChecked());
        assertFalse(TaplusSettingUtils.isTaplusEnable(mApp));
        assertFalse(TaplusSettingUtils.isClipboardSettingOpen(mApp));
    }

    @Test
    public void revokeWithoutNetworkOrRefusedByTheServerShowsWhy() throws Exception {
        PrivacyPolicyActivity policy = mScreens.open(PrivacyPolicyActivity.class, mPolicyIntent);
        // The active network is kept so it can be restored after the no-network case.
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
        // With no active network, the revoke entry shows the network notice instead of the
        // countdown dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        AlertDialog noNet = tapRevoke(policy);
        assertEquals(mApp.getString(R.string.network_disable_dialog_content_cn),
                ((TextView) noNet.findViewById(android.R.id.message)).getText().toString());
        noNet.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();

        // The consent server refuses the revoke.
        PrivacyManager.setRefuseRevoke(true);
        shadowOf(cm).setActiveNetworkInfo(connected);
        AlertDialog dialog = tapRevoke(policy);
        // Eleven seconds covers the whole countdown, so the negative button is enabled before the
        // click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Waits until a new dialog replaces the confirmation: the failure notice shown after the
        // server refuses.
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(failed.isShowing());
        assertEquals(mApp.getString(R.string.privacy_revoke_failed_dialog_content),
                ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
        // On refusal the screen stays open, key_new_cta_open stays true and no result intent is
        // set, so the main screen gets nothing to act on.
        assertFalse(policy.isFinishing());
        assertTrue(PreferenceUtil.getBoolean(mApp, "key_new_cta_open", false));
        assertNull(shadowOf(policy).getResultIntent());
    }
}
