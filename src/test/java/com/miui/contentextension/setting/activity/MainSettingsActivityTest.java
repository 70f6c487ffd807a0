/*
 * Drives the main settings screen through Robolectric the way a user would, and checks that each
 * entry writes the right stored settings, system settings and content catcher job flags. Every
 * test opens screens through the shared Screens helper. That helper taps entries by preference key
 * and pumps the main looper so dialogs and listeners finish before the asserts, and tearDown
 * closes whatever was opened. setUp resets the two pick jobs to off so every test starts from a
 * known state. Dialog steps read the newest dialog ShadowDialog saw, so the tap that opens a
 * dialog must come right before it is read.
 */
package com.miui.contentextension.setting.activity;

import static com.miui.contentextension.setting.activity.Screens.pref;
import static com.miui.contentextension.setting.activity.Screens.row;
import static com.miui.contentextension.setting.activity.Screens.shown;
import static com.miui.contentextension.setting.activity.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;

import com.miui.contentextension.App;
import com.miui.contentextension.R;
import com.miui.contentextension.utils.CtaAndPrivacyUpdateUtil;
import com.miui.contentextension.utils.PreferenceUtil;
import com.miui.contentextension.utils.TaplusSettingUtils;
import com.miui.contentextension.view.CtaDialog;

import miui.contentcatcher.sdk.ContentCatcherManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class MainSettingsActivityTest {
    /**
     * The client package given to the content catcher, which owns both pick jobs, and the package
     * expected on the started service intent.
     */
    private static final String PKG = "com.miui.contentextension";
    /**
     * One helper per test instance. It remembers every activity it opens so tearDown can destroy
     * them all, newest first.
     */
    private final Screens mScreens = new Screens();
    private App mApp;
    private ContentResolver mResolver;
    private ContentCatcherManager mCatcher;

    @Before
    public void setUp() {
        mApp = (App) RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
        mCatcher = ContentCatcherManager.getInstance();
        // Both jobs are forced off before each test, so a later true from isClientJobEnabled can
        // only come from the switch under test turning them on.
        mCatcher.updateClientConfig(PKG, "text_pick", false);
        mCatcher.updateClientConfig(PKG, "image_pick", false);
    }

    @After
    public void tearDown() {
        // Closes every screen opened through mScreens, including ones a test only left, so no
        // activity or dialog carries into the next test.
        mScreens.closeAll();
    }

    /** Consent given and the master switch on, as after a first agree. */
    private void consentAndSwitchOn() {
        // Writes both flags directly with no dialog, so tests that start from this state skip the
        // consent prompt.
        CtaAndPrivacyUpdateUtil.setCtaOpen(mApp, true);
        TaplusSettingUtils.setTaplusEnableStatus(mApp, true);
    }

    /**
     * Reads the current checked state of a checkbox entry. The cast throws ClassCastException if
     * the key belongs to another preference type.
     */
    private static boolean checked(MainSettingsActivity activity, String key) {
        return ((CheckBoxPreference) pref(activity, key)).isChecked();
    }

    /** Picks an entry in the choice dialog that a drop-down entry opens. */
    private static void choose(int index) {
        // Takes the newest dialog, so it must be called right after the tap that opened the
        // drop-down list.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The index is passed as both position and id. The idle that follows lets the dialog's
        // listener store the choice before any assert runs.
        dialog.getListView().performItemClick(null, index, index);
        Screens.idle();
    }

    @Test
    public void masterSwitchAsksConsentThenTurnsOnAndLeavingStartsTheService() {
        // Nothing sets consent or the switch here, so the master entry starts unchecked.
        MainSettingsActivity activity = mScreens.open(MainSettingsActivity.class);
        assertFalse(checked(activity, "enable_taplus_pref"));

        // Without recorded consent, the tap opens the consent dialog instead of flipping the
        // switch.
        tap(activity, "enable_taplus_pref");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CtaDialog);
        dialog.findViewById(R.id.button_agree).performClick();
        // Idling lets the agree handler finish writing consent, the switch and both pick job flags
        // before they are read.
        Screens.idle();

        assertTrue(CtaAndPrivacyUpdateUtil.isCtaOpen(mApp));
        assertTrue(TaplusSettingUtils.isTaplusEnable(mApp));
        assertTrue(checked(activity, "enable_taplus_pref"));
        assertTrue(mCatcher.isClientJobEnabled(PKG, "text_pick"));
        assertTrue(mCatcher.isClientJobEnabled(PKG, "image_pick"));
        // The app_blacklist_pref entry is enabled while the master switch is on. The off case in
        // the next test shows it disabled again.
        assertTrue(pref(activity, "app_blacklist_pref").isEnabled());

        // The service start is checked only after the screen is paused and stopped, so leaving is
        // the step expected to start it. The intent must carry the text extension action and this
        // package.
        mScreens.leave(activity);
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals("miui.intent.action.TEXT_CONTENT_EXTENSION", service.getAction());
        assertEquals(PKG, service.getPackage());
    }

    @Test
    public void refusingConsentOrSwitchingOffLeavesFeaturesAndDeveloperModeOff() {
        MainSettingsActivity activity = mScreens.open(MainSettingsActivity.class);
        // Cancel is the first refusal tried. The switch stays unchecked, and neither the master
        // flag nor the text pick job turns on.
        tap(activity, "enable_taplus_pref");
        ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel).performClick();
        Screens.idle();
        assertFalse(checked(activity, "enable_taplus_pref"));
        assertFalse(TaplusSettingUtils.isTaplusEnable(mApp));
        assertFalse(mCatcher.isClientJobEnabled(PKG, "text_pick"));
        // Disagreeing is a refusal too: no consent is recorded.
        tap(activity, "enable_taplus_pref");
        ShadowDialog.getLatestDialog().findViewById(R.id.button_disagree).performClick();
        Screens.idle();
        assertFalse(CtaAndPrivacyUpdateUtil.isCtaOpen(mApp));
        assertFalse(TaplusSettingUtils.isTaplusEnable(mApp));
        // Closing here makes the next open build a fresh screen that reads the flags stored below.
        mScreens.closeAll();

        // With consent, off applies at once and takes developer mode and its server flags along.
        consentAndSwitchOn();
        // Developer mode and the staging flag are stored before opening, so the developer entry is
        // shown from the start.
        TaplusSettingUtils.putTaplusSetting(mApp, "key_dev_developer_mode_v1", true);
        TaplusSettingUtils.putTaplusSetting(mApp, "key_dev_server_staging_v1", true);
        activity = mScreens.open(MainSettingsActivity.class);
        assertTrue(shown(activity, "developer_mode_pref"));

        // With consent already recorded, the tap turns the switch off at once with no dialog.
        tap(activity, "enable_taplus_pref");
        assertFalse(TaplusSettingUtils.isTaplusEnable(mApp));
        assertFalse(mCatcher.isClientJobEnabled(PKG, "text_pick"));
        assertFalse(shown(activity, "developer_mode_pref"));
        // Reading with a default of true means these asserts pass only if false was actually
        // stored, not merely if the key is missing.
        assertFalse(TaplusSettingUtils.getTaplusSetting(mApp, "key_dev_developer_mode_v1", true));
        assertFalse(TaplusSettingUtils.getTaplusSetting(mApp, "key_dev_server_staging_v1", true));
        assertFalse(pref(activity, "app_blacklist_pref").isEnabled());
    }

    @Test
    public void developerEntryComesBackWhenTheScreenReturnsWithTheFeatureOn() {
        // Consent and developer mode are set but the master switch stays off, and the developer
        // entry starts hidden.
        CtaAndPrivacyUpdateUtil.setCtaOpen(mApp, true);
        TaplusSettingUtils.putTaplusSetting(mApp, "key_dev_developer_mode_v1", true);
        MainSettingsActivity activity = mScreens.open(MainSettingsActivity.class);
        assertFalse(shown(activity, "developer_mode_pref"));

        // The switch is turned on while the screen is stopped, so only the restart and resume path
        // can bring the entry back.
        mScreens.leave(activity);
        TaplusSettingUtils.setTaplusEnableStatus(mApp, true);
        mScreens.comeBack(activity);
        assertTrue(shown(activity, "developer_mode_pref"));
    }

    @Test
    public void clipboardSwitchShownWhenSupportedTurnsOnAfterThePrivacyPrompt() throws Exception {
        // The clipboard entry is expected to appear once this system setting holds 1.
        Settings.System.putInt(mResolver, "support_clipboard_mode", 1);
        consentAndSwitchOn();
        MainSettingsActivity activity = mScreens.open(MainSettingsActivity.class);
        assertTrue(shown(activity, "enable_clipboard_pref"));

        // Tapping the clipboard entry shows a privacy prompt first, and the positive button is
        // what turns the setting on.
        tap(activity, "enable_clipboard_pref");
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();

        assertTrue(checked(activity, "enable_clipboard_pref"));
        assertTrue(TaplusSettingUtils.isClipboardSettingOpen(mApp));
        // Besides the app flag, turning clipboard on writes 1 into the system setting
        // taplus_clipboard_mode.
        assertEquals(1, Settings.System.getInt(mResolver, "taplus_clipboard_mode"));
    }

    @Test
    public void operationModeTwoFingersWritesThePressModeAndSwitchesTheGuide() throws Exception {
        // With double press supported, choosing list index 1 in the operation mode dialog picks
        // two fingers.
        Settings.System.putInt(mResolver, "support_double_press_mode", 1);
        consentAndSwitchOn();
        MainSettingsActivity activity = mScreens.open(MainSettingsActivity.class);

        tap(activity, "operation_mode_pref");
        choose(1);

        // Index 1 is stored as the value 2 under the same name in both the System and Global
        // tables.
        assertEquals(2, Settings.System.getInt(mResolver, "support_long_press_mode"));
        assertEquals(2, Settings.Global.getInt(mResolver, "support_long_press_mode"));
        assertEquals(mApp.getString(R.string.settings_double_finger_title),
                pref(activity, "operation_mode_pref").getSummary());
        // The guide row switches its summary to the two-finger text. row binds the view so its
        // TextView can be read.
        TextView summary = row(activity, "guide_image").findViewById(R.id.tv_summary);
        assertEquals(mApp.getString(R.string.settings_taplus_double_finger_summary), summary.getText());
    }

    @Test
    public void imageSaveModeShownWithSuperImageAndStoresTheChoice() {
        // Both the display property and the installed media feature package are set up before
        // opening, and with both present the entry is shown.
        ShadowSystemProperties.override("ro.feature.support_SR_for_image_display", "true");
        PackageInfo media = new PackageInfo();
        media.packageName = "com.miui.mediafeature";
        shadowOf(mApp.getPackageManager()).installPackage(media);
        consentAndSwitchOn();
        MainSettingsActivity activity = mScreens.open(MainSettingsActivity.class);
        assertTrue(shown(activity, "image_save_mode_pref"));

        tap(activity, "image_save_mode_pref");
        // Index 0 is stored as the string "0" under key_settings_image_save_mode, and the summary
        // becomes the normal image label.
        choose(0);

        assertEquals("0", PreferenceUtil.getString(mApp, "key_settings_image_save_mode", null));
        assertEquals(mApp.getString(R.string.popup_window_image_item_normal),
                pref(activity, "image_save_mode_pref").getSummary());
    }

    @Test
    public void fifteenQuickTapsOpenDeveloperModeWhoseScreenSetsAndClearsTheFlags() {
        consentAndSwitchOn();
        MainSettingsActivity activity = mScreens.open(MainSettingsActivity.class);
        assertFalse(shown(activity, "developer_mode_pref"));

        // The description text under the guide image is the trigger. Fifteen clicks with no
        // simulated time between them turn developer mode on and show its entry.
        TextView description = row(activity, "guide_image").findViewById(R.id.tv_description);
        for (int i = 0; i < 15; i++) {
            description.performClick();
        }
        assertTrue(shown(activity, "developer_mode_pref"));
        assertTrue(TaplusSettingUtils.getTaplusSetting(mApp, "key_dev_developer_mode_v1", false));

        tap(activity, "developer_mode_pref");
        // The developer entry starts DevModeActivity by intent, and the test then builds that
        // activity from the same intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevModeActivity.class.getName(), intent.getComponent().getClassName());
        DevModeActivity dev = mScreens.open(DevModeActivity.class, intent);
        assertEquals(mApp.getString(R.string.taplus_setting), dev.getTitle());

        // Each tap in the developer screen turns one stored flag from false to true.
        tap(dev, "server_staging_pref");
        tap(dev, "ocr_use_server_pref");
        assertTrue(TaplusSettingUtils.getTaplusSetting(mApp, "key_dev_server_staging_v1", false));
        assertTrue(PreferenceUtil.getBoolean(mApp, "key_ocr_use_server", false));

        // Turning developer mode off there finishes the screen and clears the developer, staging
        // and OCR server flags. The main screen hides its developer entry again without being
        // reopened.
        tap(dev, "developer_mode_pref");
        assertTrue(dev.isFinishing());
        assertFalse(TaplusSettingUtils.getTaplusSetting(mApp, "key_dev_developer_mode_v1", true));
        assertFalse(TaplusSettingUtils.getTaplusSetting(mApp, "key_dev_server_staging_v1", true));
        assertFalse(PreferenceUtil.getBoolean(mApp, "key_ocr_use_server", true));
        assertFalse(shown(activity, "developer_mode_pref"));
    }

    @Test
    public void aboutOpensThePageWithTheVersion() {
        MainSettingsActivity activity = mScreens.open(MainSettingsActivity.class);
        // The summary reads Version followed by the version name, and the about page repeats the
        // same text.
        assertEquals("Version 1.0", pref(activity, "about_version_pref").getSummary());

        tap(activity, "about_version_pref");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = mScreens.open(AboutActivity.class, intent);
        assertEquals("Version 1.0", pref(about, "about_version").getSummary());
    }
}
