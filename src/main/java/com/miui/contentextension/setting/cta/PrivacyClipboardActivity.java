/*
 * Shows the privacy-change dialog for the clipboard entry point, using the update_info extra as
 * its text, and applies the user's answer through the application context. Refusing turns off the
 * feature flag, consent, the second privacy flag and clipboard handling. Agreeing turns them all
 * on and then starts the clipboard receiver. The dialog's finishActivity callback closes the
 * activity.
 */
package com.miui.contentextension.setting.cta;

import android.content.Intent;
import android.os.Bundle;

import com.miui.contentextension.App;
import com.miui.contentextension.BaseActivity;
import com.miui.contentextension.R;
import com.miui.contentextension.clipboard.ClipboardReceiver;
import com.miui.contentextension.utils.ContentCatcherUtil;
import com.miui.contentextension.utils.CtaAndPrivacyUpdateUtil;
import com.miui.contentextension.utils.FolderScreenUtils;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.TaplusSettingUtils;
import com.miui.contentextension.utils.Utils;

public class PrivacyClipboardActivity extends BaseActivity {
    private static final String TAG = "Taplus.PrivacyClipboardActivity";

    private String mUpdateInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if(intent != null) {
            mUpdateInfo = intent.getStringExtra("update_info");
        }

        // Skipped on recreation so the dialog is not shown twice.
        if(savedInstanceState == null) {
            showPrivacyUpdateDialog();
        }
    }

    private void showPrivacyUpdateDialog() {
        Utils.showPrivacyClipboardDialog(
                this,
                mUpdateInfo,
                "taplus",
                getString(R.string.application_name),
                Utils.getPrivacyUrl(false),
                new Utils.Listener() {
                    @Override
                    public void onRefusePrivacyChange() {
                        // Uses the application context so the writes do not hold on to this
                        // activity.
                        TaplusSettingUtils.setTaplusEnableStatus(App.getInstance(), false);
                        CtaAndPrivacyUpdateUtil.setCtaOpen(App.getInstance(), false);
                        CtaAndPrivacyUpdateUtil.setDouyinPrivacyEnable(App.getInstance(), false);

                        TaplusSettingUtils.setClipboardSettings(App.getInstance(), false);
                        ContentCatcherUtil.setCatcherClipboardEnable(App.getInstance(), false);
                    }

                    @Override
                    public void finishActivity() {
                        finish();
                    }

                    @Override
                    public void onAgree() {
                        // The settings are written before the receiver is started, so it starts
                        // with clipboard handling already enabled.
                        TaplusSettingUtils.setTaplusEnableStatus(App.getInstance(), true);
                        CtaAndPrivacyUpdateUtil.setCtaOpen(App.getInstance(), true);
                        CtaAndPrivacyUpdateUtil.setDouyinPrivacyEnable(App.getInstance(), true);
                        TaplusSettingUtils.setClipboardSettings(App.getInstance(), true);
                        ContentCatcherUtil.setCatcherClipboardEnable(App.getInstance(), true);

                        ClipboardReceiver.startSelf(App.getInstance(), "taplus_clipboard");
                    }
                }
        );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(FolderScreenUtils.isFolderScreen()) {
            LogUtils.e(TAG, "PrivacyClipboardActivity onDestroy finish");
            finish();
        }
    }
}
