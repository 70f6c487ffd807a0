/*
 * Opens the app blacklist screen: the base activity is handed a fresh BlacklistSettingFragment,
 * which does the loading and saving.
 */
package com.miui.contentextension.setting.activity;

import com.miui.contentextension.setting.fragment.BlacklistSettingFragment;
import com.miui.contentextension.setting.fragment.SettingsBaseFragment;

public class BlacklistSettingActivity extends SettingsBaseActivity{

    @Override
    protected SettingsBaseFragment getFragment() {
        return new BlacklistSettingFragment();
    }
}
