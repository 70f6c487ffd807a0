/*
 * Base for the settings screens. In onCreate it locks phones to portrait and sets the title from
 * an intent extra. In tablet split mode it also freezes the action bar. It then puts the
 * subclass's fragment into the content view. Subclasses supply only getFragment, which runs inside
 * this onCreate, before their own onCreate body continues.
 */
package com.miui.contentextension.setting.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miui.contentextension.BaseActivity;
import com.miui.contentextension.R;
import com.miui.contentextension.setting.fragment.SettingsBaseFragment;
import com.miui.contentextension.utils.FolderScreenUtils;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.MiuiPadUtils;

import miui.os.Build;

import miuix.appcompat.app.ActionBar;

public abstract class SettingsBaseActivity extends BaseActivity {
    private static final String TAG = "Taplus.SettingsBaseActivity";
    private static final String EXTRA_KEY_ACTION_BAR_TITLE = "action_bar_title";
    private static final String DEV_MODE = "dev_mode";
    private static final String PRIVACY_POLICY = "privacy_policy";
    private static final String PRIVACY_PERMISSION = "privacy_permission";

    @SuppressLint({"WrongConstant", "SourceLockedOrientationActivity"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 非平板、非折叠屏时强制 Activity 使用竖屏显示
        if ((Build.IS_TABLET) || FolderScreenUtils.isFolderScreen()) {
            // do nothing.
        } else {
            // Only devices that are neither tablets nor folding screens are locked to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setActionBarTitle();
        // 分屏状态下收起操作栏并禁止伸缩
        ActionBar actionBar = getAppCompatActionBar();
        if (actionBar != null) {
            LogUtils.i(TAG, "J18 adapter title -- is big Screen:" + isSplitModeEnabled() + "-is split screen："
                    + MiuiPadUtils.isTabletSpitModel(this));
            // Both the split-mode setting and the tablet split check must hold; the bar is then
            // set to state 0 and can't be resized.
            if (isSplitModeEnabled() && MiuiPadUtils.isTabletSpitModel(this)) {
                actionBar.setExpandState(0);
                actionBar.setResizable(false);
            }
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Called here, inside the subclass's super.onCreate, so any field a subclass sets in
        // getFragment is ready when its own onCreate resumes.
        SettingsBaseFragment fragment = getFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replacing on the activity's root content view needs no layout, and after recreation the
        // restored fragment gives way to the fresh one.
        fragmentTransaction.replace(android.R.id.content, fragment);
        // The commit is applied asynchronously, so the fragment's views exist only after this
        // method returns.
        fragmentTransaction.commit();
    }

    abstract protected SettingsBaseFragment getFragment();

    /**
     * 是否启用分屏模式
     */
    protected boolean isSplitModeEnabled() {
        return FolderScreenUtils.isSplitModeEnabled(this);
    }


    /**
     * 设置 Activity 标题
     */
    private void setActionBarTitle() {
        int actionBarTitle;
        Intent intent = getIntent();
        // For example, the extra "privacy_policy" selects privacy_policy_setting; a missing
        // intent, a missing extra or an unknown value gets taplus_settings_title.
        if (intent != null) {
            String name = intent.getStringExtra(EXTRA_KEY_ACTION_BAR_TITLE);
            if (DEV_MODE.equals(name)) {
                actionBarTitle = R.string.taplus_setting;
            } else if (PRIVACY_POLICY.equals(name)) {
                actionBarTitle = R.string.privacy_policy_setting;
            } else if (PRIVACY_PERMISSION.equals(name)) {
                actionBarTitle = R.string.check_privacy_permission;
            } else {
                actionBarTitle = R.string.taplus_settings_title;
            }
        } else {
            actionBarTitle = R.string.taplus_settings_title;
        }
        setTitle(actionBarTitle);
    }

}
