/*
 * Shows a developer settings screen of four checkboxes and keeps each one in step with a stored
 * flag. The OCR-server flag lives in PreferenceUtil, while developer mode, server preview and
 * server staging are read through TaplusSettingUtils. Toggles are routed through one change
 * listener that writes the flag back, and unchecking developer mode also resets the OCR flag,
 * broadcasts a close event and leaves the screen. onAttach must run before preference creation,
 * because every read and write uses the stored context.
 */
package com.miui.contentextension.setting.fragment;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.miui.contentextension.R;
import com.miui.contentextension.setting.DevModeCloseEvent;
import com.miui.contentextension.utils.PreferenceUtil;
import com.miui.contentextension.utils.TaplusSettingUtils;

import org.greenrobot.eventbus.EventBus;

public class DevModeFragment extends SettingsBaseFragment implements Preference.OnPreferenceChangeListener {

    private CheckBoxPreference mDeveloperModePref;
    private CheckBoxPreference mServerPreviewPref;
    private CheckBoxPreference mServerStagingPref;
    private CheckBoxPreference mOcrUseServerPref;

    /**
     * Set in onAttach and read by initPreference and onPreferenceChange, so both depend on the
     * fragment being attached first.
     */
    private Context mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        initPreference();
    }

    private void initPreference() {
        // Each cast assumes the settings XML declares this key as a CheckBoxPreference; if
        // findPreference returns null, the following setChecked call throws.
        mOcrUseServerPref = (CheckBoxPreference) findPreference("ocr_use_server_pref");
        boolean isOcrUseServer = PreferenceUtil.getBoolean(mContext, "key_ocr_use_server", false);
        mOcrUseServerPref.setChecked(isOcrUseServer);
        mOcrUseServerPref.setOnPreferenceChangeListener(this);

        mDeveloperModePref = (CheckBoxPreference) findPreference("developer_mode_pref");
        mDeveloperModePref.setOnPreferenceChangeListener(this);
        boolean isDevMode = TaplusSettingUtils.getTaplusSetting(mContext, "key_dev_developer_mode_v1", false);
        mDeveloperModePref.setChecked(isDevMode);

        mServerPreviewPref = (CheckBoxPreference) findPreference("server_preview_pref");
        mServerPreviewPref.setOnPreferenceChangeListener(this);
        boolean isServerPreview = TaplusSettingUtils.getTaplusSetting(mContext, "key_dev_server_preview_v1", false);
        mServerPreviewPref.setChecked(isServerPreview);

        mServerStagingPref = (CheckBoxPreference) findPreference("server_staging_pref");
        mServerStagingPref.setOnPreferenceChangeListener(this);
        boolean isServerStaging = TaplusSettingUtils.getTaplusSetting(mContext, "key_dev_server_staging_v1", false);
        mServerStagingPref.setChecked(isServerStaging);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // CheckBoxPreference reports its new state as a Boolean, so this unboxing cast holds for
        // all four listened preferences.
        boolean isChecked = (boolean) newValue;
        if (preference == mDeveloperModePref) {
            // Only the unchecked case acts here: the OCR flag is forced false, the event is
            // posted, then the hosting activity is finished when one exists.
            if (!isChecked) {
                PreferenceUtil.setBoolean(mContext, "key_ocr_use_server", false);
                EventBus.getDefault().post(new DevModeCloseEvent(true));
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        } else if (preference == mServerPreviewPref) {
            TaplusSettingUtils.putTaplusSetting(mContext, "key_dev_server_preview_v1", isChecked);
        } else if (preference == mServerStagingPref) {
            TaplusSettingUtils.putTaplusSetting(mContext, "key_dev_server_staging_v1", isChecked);
        } else if (preference == mOcrUseServerPref) {
            PreferenceUtil.setBoolean(mContext, "key_ocr_use_server", isChecked);
        }
        // Returning true lets each checkbox persist and show the new value.
        return true;
    }

    @Override
    protected int getPreferencesResourceId() {
        return R.xml.settings_developer;
    }
}
