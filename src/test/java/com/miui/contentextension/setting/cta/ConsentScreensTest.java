/*
 * Exercises the consent screens that other parts of the app start: the privacy consent dialog, the
 * privacy update prompt, the clipboard prompt and the storage permission screen for saving images.
 * Each test calls the app's own starter in IntentUtils or SaveImageUtils, then builds the activity
 * from the intent recorded on the application, so the screen gets the same extras a real launch
 * gives. The class subscribes itself to the default EventBus for each test, so every CtaEvent a
 * consent choice posts lands in mEvents. Assertions then read the stored flags, system settings,
 * broadcasts, inserts and toasts the choices leave.
 */
package com.miui.contentextension.setting.cta;

import static com.miui.contentextension.TestServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;

import com.miui.contentextension.App;
import com.miui.contentextension.R;
import com.miui.contentextension.clipboard.ClipboardReceiver;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.utils.CtaAndPrivacyUpdateUtil;
import com.miui.contentextension.utils.IntentUtils;
import com.miui.contentextension.utils.SaveImageUtils;
import com.miui.contentextension.utils.TaplusSettingUtils;
import com.miui.privacypolicy.PrivacyManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import miuix.appcompat.app.AlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentScreensTest {
    private App mApp;
    /**
     * Consent events in posting order. The loop test clears it before each run so that each run
     * expects exactly one.
     */
    private final List<CtaEvent> mEvents = new ArrayList<>();

    @Subscribe
    public void onCtaEvent(CtaEvent event) {
        // With no thread mode given, EventBus delivers on the posting thread, so events posted
        // during main looper work are recorded by the time idle returns.
        mEvents.add(event);
    }

    @Before
    public void setUp() {
        mApp = (App) RuntimeEnvironment.getApplication();
        // Registration comes before any screen can post. The tearDown unregister keeps this
        // instance from receiving events in later tests.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /** Builds the activity from the intent the caller started, the way the system would. */
    private Activity startFromCaller(Class<? extends Activity> cls) {
        // Takes the newest recorded activity intent and fails if it targets another class. Reading
        // it consumes it, so each started intent is used once.
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }


    /**
     * Fails unless the newest dialog is still showing, so a dismissed dialog is never taken for
     * the next one. The cast expects the AlertDialog type imported here.
     */
    private static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static void tap(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /**
     * Looks for any recorded broadcast addressed by component to ClipboardReceiver. Broadcasts
     * without a component are ignored.
     */
    private boolean broadcastToClipboardReceiver() {
        for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
            ComponentName c = i.getComponent();
            if (c != null && ClipboardReceiver.class.getName().equals(c.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pickWithoutConsentShowsConsentDialogAndAgreeTurnsFeaturesOn() {
        // The pick type, caller package and caller activity are passed as a caller would. With no
        // consent recorded, this leads to PrivacyActivity.
        IntentUtils.startPrivacyActivity(mApp, "text", "com.example.notes", "com.example.notes.Main");
        Activity activity = startFromCaller(PrivacyActivity.class);

        // No security center here, so the in-app consent dialog is shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Only the presence of the privacy policy wording is pinned, not the rest of the text.
        TextView text = dialog.findViewById(R.id.agree_privacy);
        assertTrue(text.getText().toString().contains("privacy policy"));
        // One agree turns on consent, the second privacy flag, the master switch, clipboard with
        // its system setting at 1 and image recognition. It also posts exactly one agreeing event
        // and finishes the screen.
        dialog.findViewById(R.id.button_agree).performClick();
        idle();

        assertTrue(CtaAndPrivacyUpdateUtil.isCtaOpen(mApp));
        assertTrue(CtaAndPrivacyUpdateUtil.isDouyinPrivacyEnable(mApp));
        assertTrue(TaplusSettingUtils.isTaplusEnable(mApp));
        assertTrue(TaplusSettingUtils.isClipboardSettingOpen(mApp));
        // The default of 0 means the assert passes only if 1 was actually written.
        assertEquals(1, Settings.System.getInt(mApp.getContentResolver(), "taplus_clipboard_mode", 0));
        assertTrue(TaplusSettingUtils.getTaplusSetting(mApp, "pref_image_recognize_enabled", false));
        assertEquals(1, mEvents.size());
        assertTrue(mEvents.get(0).isAgree());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void consentDialogCancelOrDisagreeTurnsFeaturesOff() {
        // Cancel and disagree get the same expectations. Features are switched on and events
        // cleared before each run, so the run shows the refusal switching everything off.
        for (int button : new int[] {R.id.button_cancel, R.id.button_disagree}) {
            TaplusSettingUtils.setTaplusEnableStatus(mApp, true);
            TaplusSettingUtils.setClipboardSettings(mApp, true);
            mEvents.clear();
            IntentUtils.startPrivacyActivity(mApp, "image", "com.example.notes", "com.example.notes.Main");
            Activity activity = startFromCaller(PrivacyActivity.class);

            ShadowDialog.getLatestDialog().findViewById(button).performClick();
            idle();

            assertFalse(CtaAndPrivacyUpdateUtil.isCtaOpen(mApp));
            assertFalse(CtaAndPrivacyUpdateUtil.isDouyinPrivacyEnable(mApp));
            assertFalse(TaplusSettingUtils.isTaplusEnable(mApp));
            assertFalse(TaplusSettingUtils.isClipboardSettingOpen(mApp));
            // The default of 1 means the assert passes only if 0 was actually written.
            assertEquals(0, Settings.System.getInt(mApp.getContentResolver(), "taplus_clipboard_mode", 1));
            assertEquals(1, mEvents.size());
            assertFalse(mEvents.get(0).isAgree());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void privacyUpdatePromptAgreeRecordsConsentOnTheServer() throws Exception {
        // The message passed to the starter must appear in the prompt text.
        IntentUtils.startPrivacyUpdateActivity(mApp, "Cards now show shop offers.");
        Activity activity = startFromCaller(PrivacyUpdateActivity.class);

        AlertDialog dialog = latestAlert();
        assertTrue(dialog.getMessageView().getText().toString().contains("Cards now show shop offers."));
        // The pending update is placed after the prompt is up and before agree. The wait below
        // polls until the server reports nothing pending, which shows the agree sent it.
        PrivacyManager.setPendingUpdate("taplus", "{\"translation\":{}}");
        tap(dialog, DialogInterface.BUTTON_POSITIVE);

        assertTrue(activity.isFinishing());
        waitFor(() -> PrivacyManager.requestPrivacyUpdate(mApp, "taplus", "").isEmpty());
    }

    @Test
    public void privacyUpdateCancelThenExitLeavesUpdatePending() {
        // Here the update is already pending before the prompt opens, and the user never agrees.
        PrivacyManager.setPendingUpdate("taplus", "{\"translation\":{}}");
        IntentUtils.startPrivacyUpdateActivity(mApp, "Cards now show shop offers.");
        Activity activity = startFromCaller(PrivacyUpdateActivity.class);

        // The first negative opens a revoke tip while the screen stays open. A negative on the tip
        // then closes the screen and leaves the update pending.
        tap(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        AlertDialog tip = latestAlert();
        assertEquals(mApp.getString(R.string.privacy_revoke_tip_dialog_title),
                shadowOf(tip).getTitle().toString());
        assertFalse(activity.isFinishing());
        tap(tip, DialogInterface.BUTTON_NEGATIVE);

        assertTrue(activity.isFinishing());
        assertFalse(PrivacyManager.requestPrivacyUpdate(mApp, "taplus", "").isEmpty());
    }

    @Test
    public void clipboardPromptAgreeTurnsClipboardOnAndResendsTheClip() {
        // The string passed to the starter must appear in the prompt message.
        IntentUtils.startPrivacyClipboardActivity(mApp, mApp.getString(R.string.add_douyin_entity));
        Activity activity = startFromCaller(PrivacyClipboardActivity.class);

        AlertDialog dialog = latestAlert();
        assertTrue(dialog.getMessageView().getText().toString()
                .contains(mApp.getString(R.string.add_douyin_entity)));
        // Agree turns consent and every feature flag on from nothing, and the clip is sent again
        // by a broadcast to ClipboardReceiver.
        tap(dialog, DialogInterface.BUTTON_POSITIVE);

        assertTrue(CtaAndPrivacyUpdateUtil.isCtaOpen(mApp));
        assertTrue(CtaAndPrivacyUpdateUtil.isDouyinPrivacyEnable(mApp));
        assertTrue(TaplusSettingUtils.isTaplusEnable(mApp));
        assertTrue(TaplusSettingUtils.isClipboardSettingOpen(mApp));
        assertEquals(1, Settings.System.getInt(mApp.getContentResolver(), "taplus_clipboard_mode", 0));
        assertTrue(broadcastToClipboardReceiver());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clipboardPromptCancelThenExitTurnsAllOff() {
        // Consent and the master switch start on, so the two negatives, on the prompt and then on
        // the tip, are shown turning everything off without resending the clip.
        CtaAndPrivacyUpdateUtil.setCtaOpen(mApp, true);
        TaplusSettingUtils.setTaplusEnableStatus(mApp, true);
        IntentUtils.startPrivacyClipboardActivity(mApp, mApp.getString(R.string.add_douyin_entity));
        Activity activity = startFromCaller(PrivacyClipboardActivity.class);

        tap(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        tap(latestAlert(), DialogInterface.BUTTON_NEGATIVE);

        assertFalse(CtaAndPrivacyUpdateUtil.isCtaOpen(mApp));
        assertFalse(TaplusSettingUtils.isTaplusEnable(mApp));
        assertFalse(TaplusSettingUtils.isClipboardSettingOpen(mApp));
        assertFalse(broadcastToClipboardReceiver());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveWithoutStoragePermissionAsksThenSavesTheServiceImage() throws Exception {
        // Storage is mounted so the save can write. The bitmap is the service's current image,
        // which saveNormalImage saves at 4 by 4.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TextContentExtensionService.setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        SaveImageUtils.saveNormalImage(mApp, 4, 4);
        // The pick view closes under the permission screen; the image waits in the backup.
        TextContentExtensionService.setBitmap(null);
        Activity activity = startFromCaller(RuntimePermissionActivity.class);

        // The screen asks for write storage and nothing else. The grant is applied to the
        // application before the result callback, so the save that follows has the permission.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(123, asked, new int[]{PackageManager.PERMISSION_GRANTED});

        assertTrue(activity.isFinishing());
        // The save finishes asynchronously, so the test waits for the success toast, then checks
        // the first MediaStore insert for a PNG in external images.
        waitFor(() -> mApp.getString(R.string.image_save_success).equals(ShadowToast.getTextOfLatestToast()));
        ShadowContentResolver.InsertStatement insert =
                shadowOf(mApp.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("image/png", insert.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    @Test
    public void storageGrantedBeforeThePermissionScreenOpensSavesAndCloses() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TextContentExtensionService.setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        SaveImageUtils.saveNormalImage(mApp, 4, 4);
        // With the permission granted before the screen is built, it requests nothing, saves and
        // finishes at once.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = startFromCaller(RuntimePermissionActivity.class);

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(activity.isFinishing());
        waitFor(() -> mApp.getString(R.string.image_save_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void storageDeniedForGoodLeadsToAppSettings() {
        TextContentExtensionService.setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        SaveImageUtils.saveSuperImage(mApp, 4, 4);
        Activity activity = startFromCaller(RuntimePermissionActivity.class);
        // saveSuperImage starts the same screen with normal set to false. Reading it with a true
        // default makes a missing extra fail the assert.
        assertFalse(activity.getIntent().getBooleanExtra("normal", true));

        // A denial opens the storage deny dialog. Its positive button opens this app's details
        // page in system settings and finishes the screen.
        activity.onRequestPermissionsResult(123,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = latestAlert();
        assertEquals(mApp.getString(R.string.permission_storage_deny_title), shadowOf(dialog).getTitle().toString());
        tap(dialog, DialogInterface.BUTTON_POSITIVE);

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(mApp.getPackageName(), settings.getData().getSchemeSpecificPart());
        assertTrue(activity.isFinishing());
    }
}
