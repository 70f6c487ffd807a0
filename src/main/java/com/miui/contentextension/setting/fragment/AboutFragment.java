/*
 * Shows the settings_about preference screen and fills the summary of the about_version entry with
 * this package's version name, read through Utilities and formatted by the settings_about_summary
 * string.
 */
package com.miui.contentextension.setting.fragment;

import android.os.Bundle;

import androidx.preference.Preference;

import com.miui.contentextension.R;
import com.miui.contentextension.utils.Utilities;

/**
 * One entry with the app's version name.
 */
public class AboutFragment extends SettingsBaseFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        Preference version = findPreference("about_version");
        version.setSummary(getString(R.string.settings_about_summary,
                Utilities.getVersionName(getContext(), getContext().getPackageName())));
    }

    @Override
    protected int getPreferencesResourceId() {
        return R.xml.settings_about;
    }
}
