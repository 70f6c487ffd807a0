package com.miui.contentextension.setting.activity;

import com.miui.contentextension.setting.fragment.AboutFragment;
import com.miui.contentextension.setting.fragment.SettingsBaseFragment;

/**
 * About page, opened from the main settings page: shows the app's version.
 */
public class AboutActivity extends SettingsBaseActivity {

    @Override
    protected SettingsBaseFragment getFragment() {
        return new AboutFragment();
    }
}
