/*
 * Collects the user's consent choice, either through a separate new-style consent screen whose
 * result comes back to onActivityResult or through an in-app CtaDialog. It then applies the choice
 * to the feature settings, logs it, posts a CtaEvent on the default EventBus and finishes. The
 * caller's selected_type, package and activity_page extras go into every analytics call. A
 * receiver for close-system-dialogs broadcasts logs a quit when Home, the gesture or Recents
 * leaves the prompt, and mIsTrackQuit, shared with the cancel path, keeps that quit logged at most
 * once. Consent given from the clipboard caller restarts clipboard handling in onDestroy.
 */
package com.miui.contentextension.setting.cta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.miui.contentextension.App;
import com.miui.contentextension.BaseActivity;
import com.miui.contentextension.analy.Analy;
import com.miui.contentextension.analy.CtaAnaly;
import com.miui.contentextension.clipboard.ClipboardReceiver;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.utils.ContentCatcherUtil;
import com.miui.contentextension.utils.CtaAndPrivacyUpdateUtil;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.TaplusSettingUtils;
import com.miui.contentextension.view.CtaDialog;

import miuix.appcompat.app.AlertDialog;

import org.greenrobot.eventbus.EventBus;

public class PrivacyActivity extends BaseActivity {
    private static final String TAG = "Taplus.PrivacyActivity";

    private static final String ACTION_CLOSE_SYSTEM_DIALOGS = "android.intent.action.CLOSE_SYSTEM_DIALOGS";

    /**
     * Request code used for the new consent screen; onActivityResult only handles results carrying
     * it.
     */
    private static final int CODE_NEW_CTA = 111;
    /**
     * Result codes returned by the new consent screen: agree, cancel the feature, or fall back to
     * the older dialog.
     */
    private static final int CODE_AGREE_CTA_ENABLE = 1;
    private static final int CODE_CANCEL_TAPLUS = 666;
    private static final int CODE_SHOW_OLD_CTA = -3;

    /**
     * Quit kinds sent to analytics: regular for an explicit cancel, home for Home or the gesture,
     * other for Recents.
     */
    private static final String TYPE_REGULAR = "regular";
    private static final String TYPE_HOME = "home";
    private static final String TYPE_OTHER = "other";

    /**
     * True once the new consent screen was launched; it is saved across recreation so a result
     * that arrives after recreation is still accepted.
     */
    private boolean mIsNewCta;
    /**
     * Set only when consent is given from the clipboard caller, and read in onDestroy.
     */
    private boolean mShouldSendClipboard = false;
    private boolean mIsTrackQuit;
    private HomeKeyEventBroadCastReceiver mReceiver;
    private String mSelectedType;
    private String mPackageName;
    private String mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        if(intent != null) {
            mSelectedType = intent.getStringExtra("selected_type");
            mPackageName = intent.getStringExtra("package");
            mActivity = intent.getStringExtra("activity_page");
        }
        // The receiver captures the extras as they are now, so its quit events carry the same
        // caller data as the other analytics calls.
        mReceiver = new HomeKeyEventBroadCastReceiver(mSelectedType, mPackageName, mActivity);
        registerReceiver(mReceiver, new IntentFilter(ACTION_CLOSE_SYSTEM_DIALOGS), RECEIVER_EXPORTED);

        // Skipped on recreation, so a dialog or consent screen already on screen is not opened a
        // second time.
        if(savedInstanceState == null) {
            showCtaDialog();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_new_cta", mIsNewCta);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mIsNewCta = savedInstanceState.getBoolean("is_new_cta");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.i(TAG, "onActivityResult requestCode = " + requestCode + "; resultCode = " + resultCode);

        // Any result code not listed below finishes without changing any setting.
        if(requestCode == CODE_NEW_CTA && mIsNewCta) {
            switch (resultCode) {
                case CODE_AGREE_CTA_ENABLE:
                    onCtaClick(true);
                    break;
                case CODE_CANCEL_TAPLUS:
                    onCtaClick(false);
                    CtaAnaly.trackQuit(TYPE_REGULAR, mSelectedType, mPackageName, mActivity);
                    mIsTrackQuit = true;
                    break;
                case CODE_SHOW_OLD_CTA:
                    // Falls back by running showCtaDialog again.
                    showCtaDialog();
                    break;
                default:
                    finish();
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(mReceiver);

        if(mShouldSendClipboard) {
            // Runs after the activity is gone and uses the application context, which outlives
            // this activity.
            ClipboardReceiver.startSelf(App.getInstance(), mPackageName);
        }
    }

    private void showCtaDialog() {
        // If the new consent screen is launched, its answer comes back through onActivityResult;
        // otherwise the in-app dialog is used.
        if(CtaAndPrivacyUpdateUtil.tryToShowNewCtaDialog(this)) {
            mIsNewCta = true;
        } else {
            showDialog();
        }
    }

    private void showDialog() {
        // Disagree and cancel are both handled as a refusal. Dismissing the dialog only finishes,
        // without changing any setting.
        AlertDialog dialog = new CtaDialog(this, new CtaDialog.DialogListener() {
            @Override
            public void onAgreeAndUseClick() {
                onCtaClick(true);
            }

            @Override
            public void onDisagreeAndUseClick() {
                onCtaClick(false);
            }

            @Override
            public void onCancelClick() {
                onCtaClick(false);
            }

            @Override
            public void onDismiss() {
                finish();
            }
        });
        // The guard keeps the dialog from being shown on a window that is being torn down.
        if (!isFinishing() && !isDestroyed()) {
            dialog.show();
        }
    }

    /**
     * Applies the choice, reports it and always finishes. Refusal turns off the feature, clipboard
     * and catcher flags but does not write the stored consent flag.
     */
    private void onCtaClick(boolean enable) {
        LogUtils.i(TAG, "onCtaClick enable = "+ enable);

        if(enable) {
            // Consent and the second privacy flag are stored first, before the feature switches
            // are turned on.
            CtaAndPrivacyUpdateUtil.setCtaOpen(this, true);
            CtaAndPrivacyUpdateUtil.setDouyinPrivacyEnable(this, true);    //抖音隐私同意结果和cta同意结果一并生效
            // Acceptance of the new privacy terms is recorded only when showCtaIfNeed returns
            // true.
            if(CtaAndPrivacyUpdateUtil.showCtaIfNeed(this)) {
                CtaAndPrivacyUpdateUtil.setAgreeNewPrivacy(this);
            }

            if("taplus_clipboard".equals(mPackageName)) {
                mShouldSendClipboard = true;
            }

            TaplusSettingUtils.setTaplusEnableStatus(this, true);
            TaplusSettingUtils.setClipboardSettings(this, true);
            ContentCatcherUtil.setCatcherClipboardEnable(this, true);

            //默认都赋予联网权限
            Analy.setAccessNetworkEnable(this, true);

            ContentCatcherUtil.adjustIfOpenImageCatcher(this);
        } else {
            TaplusSettingUtils.setTaplusEnableStatus(this, false);
            TaplusSettingUtils.setClipboardSettings(this, false);
            ContentCatcherUtil.setCatcherClipboardEnable(this, false);
        }

        CtaAnaly.trackClick(enable, mSelectedType, mPackageName, mActivity);
        // The second argument marks whether the choice came from the clipboard caller.
        EventBus.getDefault().post(new CtaEvent(enable, "taplus_clipboard".equals(mPackageName)));

        finish();
    }

    private class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {
        private final String selectedType;
        private final String packageName;
        private final String activity;

        public HomeKeyEventBroadCastReceiver(String selectedType, String packageName, String activity) {
            this.selectedType = selectedType;
            this.packageName = packageName;
            this.activity = activity;

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals(ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (reason != null) {
                    if (reason.equals("homekey")
                            || reason.equals("fs_gesture")) {
                        TextContentExtensionService.clearResult();
                        if(!mIsTrackQuit) {
                            CtaAnaly.trackQuit(TYPE_HOME, selectedType, packageName, activity);
                            mIsTrackQuit = true;
                        }
                    } else if (reason.equals("recentapps")) {
                        if(!mIsTrackQuit) {
                            CtaAnaly.trackQuit(TYPE_OTHER, selectedType, packageName, activity);
                            mIsTrackQuit = true;
                        }
                    }
                }
            }
        }
    }

}
