/*
 * Main settings screen. It hosts MainSettingsFragment and runs the consent (CTA) flow. The consent
 * is shown either as a separate screen, whose answer arrives in onActivityResult under request
 * 111, or as a CtaDialog. Both routes end in onCtaClick, which writes the choice to settings and
 * posts a CtaEvent on EventBus. A close-system-dialogs receiver records at most one quit event
 * when the user leaves by home, gesture or recents. onStop pushes the current enable state to the
 * catcher and restarts the extension service.
 */
package com.miui.contentextension.setting.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.miui.contentextension.App;
import com.miui.contentextension.analy.Analy;
import com.miui.contentextension.analy.CtaAnaly;
import com.miui.contentextension.data.common.ContentExtensionConfig;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.setting.cta.CtaEvent;
import com.miui.contentextension.setting.fragment.MainSettingsFragment;
import com.miui.contentextension.setting.fragment.SettingsBaseFragment;
import com.miui.contentextension.utils.ContentCatcherUtil;
import com.miui.contentextension.utils.CtaAndPrivacyUpdateUtil;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.TaplusPrivacyManager;
import com.miui.contentextension.utils.TaplusSettingUtils;
import com.miui.contentextension.view.CtaDialog;

import miuix.appcompat.app.AlertDialog;

import org.greenrobot.eventbus.EventBus;

public class MainSettingsActivity extends SettingsBaseActivity {
    private static final String TAG = "Taplus.MainSettingsActivity";
    private static final String HOME_KEY = "homekey";
    private static final String FS_GESTURE = "fs_gesture";
    /**
     * Values of the broadcast's "reason" extra that this screen reacts to.
     */
    private static final String RECENT_APP = "recentapps";

    private SettingsBaseFragment mSettingsFragment;
    /**
     * True only after tryToShowNewCtaDialog launched the consent screen; request 111 results are
     * acted on only while it is set.
     */
    private boolean mIsNewCta;
    private boolean mFromClipboard;
    /**
     * Keeps quit tracking to one event per activity instance, whether it comes from the receiver
     * or from result 666.
     */
    private boolean mIsTrackQuit;
    private HomeKeyEventBroadCastReceiver mReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mReceiver = new HomeKeyEventBroadCastReceiver();
        // Exported so the system's broadcast from another process is delivered; it is unregistered
        // in onDestroy.
        registerReceiver(mReceiver, intentFilter, Context.RECEIVER_EXPORTED);

        App.getInstance().onActivityCreated(this);

        // 准备设置项配置
        ContentExtensionConfig.getInstance(this).prepareConfigList();

    }

    @Override
    protected SettingsBaseFragment getFragment() {
        // Kept so onActivityResult can forward results and clear switches; the base onCreate calls
        // this before this class's onCreate body continues.
        mSettingsFragment = new MainSettingsFragment();
        return mSettingsFragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the fragment first, whatever its request code.
        mSettingsFragment.onActivityResult(requestCode, resultCode, data);
        LogUtils.i(TAG, "onActivityResult requestCode = " + requestCode + "; resultCode = " + resultCode);
        // Consent screen results: 1 agrees, 666 declines and records a "regular" quit, and -3 asks
        // again with the saved mFromClipboard; any other code is ignored.
        if (requestCode == 111 && mIsNewCta) {
            switch (resultCode) {
                case 1:
                    onCtaClick(true);
                    break;

                case 666:
                    onCtaClick(false);
                    CtaAnaly.trackQuit("regular", "other",
                            getPackageName(), MainSettingsActivity.class.getName());
                    mIsTrackQuit = true;
                    break;

                case -3:
                    // This may launch the consent screen again or fall back to the dialog.
                    showCtaDialog(mFromClipboard);
                    break;
            }
        } else if (requestCode == 101 && resultCode == 102) {
            if (mSettingsFragment != null) {
                mSettingsFragment.setTaplusEnable(false);
                mSettingsFragment.setClipboardEnable(false);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a pending request 111 result is still handled, with the right origin, after the
        // activity is recreated.
        outState.putBoolean("is_new_cta", mIsNewCta);
        outState.putBoolean("from_clipboard", mFromClipboard);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mIsNewCta = savedInstanceState.getBoolean("is_new_cta");
        mFromClipboard = savedInstanceState.getBoolean("from_clipboard");
    }

    private class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null || !action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                return;
            }
            String reason = intent.getStringExtra("reason");
            if (reason != null) {
                // Home key or full-screen gesture clears the extension result and records a "home"
                // quit; recents records "other". Any other reason is ignored.
                if (HOME_KEY.equals(reason) || FS_GESTURE.equals(reason)) {
                    TextContentExtensionService.clearResult();
                    if (!mIsTrackQuit) {
                        CtaAnaly.trackQuit("home", "other",
                                getPackageName(), MainSettingsActivity.class.getName());
                        mIsTrackQuit = true;
                    }
                } else if (reason.equals(RECENT_APP)) {
                    if (!mIsTrackQuit) {
                        CtaAnaly.trackQuit("other", "other",
                                getPackageName(), MainSettingsActivity.class.getName());
                        mIsTrackQuit = true;
                    }
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // Runs each time the screen leaves the foreground. The catcher follows the current switch,
        // and if Taplus is on, the extension service is started with a package-bound intent. Any
        // exception is only logged.
        super.onStop();
        try {
            boolean isTaplusEnable = TaplusSettingUtils.isTaplusEnable(this);
            ContentCatcherUtil.switchCatcherConfig(this, isTaplusEnable);
            if (isTaplusEnable) {
                Intent service = new Intent("miui.intent.action.TEXT_CONTENT_EXTENSION");
                service.setPackage("com.miui.contentextension");
                startService(service);
            }
        } catch (Exception e) {
            LogUtils.i(TAG, "onStop:" + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(mReceiver);
        App.getInstance().onActivityDestroy(this);
    }

    public void showCtaDialog(boolean fromClipboard) {
        mFromClipboard = fromClipboard;
        // The separate consent screen is preferred, and its answer arrives later in
        // onActivityResult; when it can't be shown, the dialog is used instead.
        if (CtaAndPrivacyUpdateUtil.tryToShowNewCtaDialog(this)) {
            mIsNewCta = true;
            return;
        }
        showDialog();
    }

    private void showDialog() {
        // Agree maps to true, while disagree and cancel both map to false; a plain dismiss changes
        // nothing.
        AlertDialog ctaDialog = new CtaDialog(this, new CtaDialog.DialogListener() {
            @Override
            public void onAgreeAndUseClick() {
                onCtaClick(true);
            }

            @Override
            public void onDisagreeAndUseClick() {
                onCtaClick(false);
            }

            @Override
            public void onDismiss() {
                // do nothing.
            }

            @Override
            public void onCancelClick() {
                onCtaClick(false);
            }
        });
        // A dialog can't be attached to a finishing or destroyed activity, so it is skipped then.
        if (!isFinishing() && (!isDestroyed())) {
            ctaDialog.show();
        }
    }

    private void onCtaClick(boolean ok) {
        LogUtils.i(TAG, "onCtaClick enable = " + ok);
        // Agreeing turns on consent, privacy, Taplus, clipboard, network access and image
        // catching, and records the privacy agreement. Declining only turns off Taplus and the
        // clipboard and leaves the consent flags as they were.
        if (ok) {
            CtaAndPrivacyUpdateUtil.setCtaOpen(this, true);
            CtaAndPrivacyUpdateUtil.setDouyinPrivacyEnable(this, true);
            if (CtaAndPrivacyUpdateUtil.showCtaIfNeed(this)) {
                CtaAndPrivacyUpdateUtil.setAgreeNewPrivacy(this);
            }
            TaplusSettingUtils.setTaplusEnableStatus(this, true);
            TaplusSettingUtils.setClipboardSettings(this, true);
            ContentCatcherUtil.setCatcherClipboardEnable(this, true);
            Analy.setAccessNetworkEnable(this, true);
            ContentCatcherUtil.adjustIfOpenImageCatcher(this);
            TaplusPrivacyManager.privacyAgree(this);
        } else {
            TaplusSettingUtils.setTaplusEnableStatus(this, false);
            TaplusSettingUtils.setClipboardSettings(this, false);
            ContentCatcherUtil.setCatcherClipboardEnable(this, false);
        }
        // Both choices are tracked and broadcast with their origin, so subscribers can update
        // their state.
        CtaAnaly.trackClick(ok, "other",
                getPackageName(), MainSettingsActivity.class.getName());
        EventBus.getDefault().post(new CtaEvent(ok, mFromClipboard));
    }

}
