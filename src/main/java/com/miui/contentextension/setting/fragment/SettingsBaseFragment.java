/*
 * Base for settings screens: onCreatePreferences inflates the XML resource each subclass names
 * through getPreferencesResourceId, and the two enable setters are empty hooks that subclasses may
 * override.
 */
package com.miui.contentextension.setting.fragment;

import android.os.Bundle;

import miuix.preference.PreferenceFragment;

public abstract class SettingsBaseFragment extends PreferenceFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(getPreferencesResourceId(), rootKey);
    }

    protected abstract int getPreferencesResourceId();

    public void setClipboardEnable(boolean enable) {

    }

    public void setTaplusEnable(boolean enable) {

    }
}
