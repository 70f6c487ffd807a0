/*
 * Shows a privacy-update notice built from the update_info extra and finishes the activity through
 * the dialog's callback once the user is done. A recreated activity does not show the notice
 * again. On folding-screen devices onDestroy also calls finish.
 */
package com.miui.contentextension.setting.cta;

import android.content.Intent;
import android.os.Bundle;

import com.miui.contentextension.BaseActivity;
import com.miui.contentextension.R;
import com.miui.contentextension.utils.FolderScreenUtils;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.Utils;

public class PrivacyUpdateActivity extends BaseActivity {
    private static final String TAG = "Taplus.PrivacyUpdateActivity";

    private String updateInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if(intent != null) {
            updateInfo = intent.getStringExtra("update_info");
        }

        if(savedInstanceState == null) {
            showPrivacyUpdateDialog();
        }
    }

    /**
     * this::finish is the only callback, so nothing is written to settings here.
     */
    private void showPrivacyUpdateDialog() {
        Utils.showPrivacyUpdateDialog(
                this,
                updateInfo,
                "taplus",
                getString(R.string.application_name),
                Utils.getPrivacyUrl(false),
                this::finish);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(FolderScreenUtils.isFolderScreen()) {
            LogUtils.e(TAG, "PrivacyUpdateActivity onDestroy finish");
            finish();
        }
    }
}
