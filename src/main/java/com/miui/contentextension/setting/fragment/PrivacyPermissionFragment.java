/*
 * Shows the privacy-permission settings from R.xml.settings_privacy_permission and, when the
 * storage-permission entry is tapped, opens the application editor screen via IntentUtils.
 */
package com.miui.contentextension.setting.fragment;

import android.os.Bundle;

import androidx.preference.Preference;

import com.miui.contentextension.R;
import com.miui.contentextension.utils.IntentUtils;

public class PrivacyPermissionFragment extends SettingsBaseFragment implements Preference.OnPreferenceClickListener {
    private static final String KEY_CHANGE_STORAGE_PERMISSION = "key_change_storage_permission";

    private Preference mChangeStoragePermission;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        mChangeStoragePermission = findPreference(KEY_CHANGE_STORAGE_PERMISSION);

        // The listener is attached only when the key exists in the XML.
        if (mChangeStoragePermission != null) {
            mChangeStoragePermission.setOnPreferenceClickListener(this);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == mChangeStoragePermission) {
            IntentUtils.startApplicationEditorActivity(getActivity());
        }

        // Returns true for every click, marking it handled even for other entries.
        return true;
    }

    @Override
    protected int getPreferencesResourceId() {
        return R.xml.settings_privacy_permission;
    }
}
