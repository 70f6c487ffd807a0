/*
 * Hosts a single switch that turns image recognition on or off, under a header picture and a
 * description. The on state lives in the Taplus setting keyed pref_image_recognize_enabled. It is
 * read on each resume, as false if unset, and written when the box is toggled. The same toggle
 * also updates the ContentCatcherManager client config for this package's image_pick feature.
 */
package com.miui.contentextension.setting;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.contentextension.R;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.TaplusSettingUtils;

import miui.contentcatcher.sdk.ContentCatcherManager;
import miui.preference.PreferenceActivity;

public class ImageRecognizeSettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    private CheckBoxPreference mEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.setting_image_recognize_title);
        setContentView(R.layout.layout_settings_category);
        addPreferencesFromResource(R.xml.settings_image_recognize);
        // Order matters: initViews needs the layout set above, and initPreferences needs the
        // preferences added from XML.
        initViews();
        initPreferences();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate, so mEnabled is set; rereading here shows changes made while the
        // screen was away.
        mEnabled.setChecked(isEnabled());
    }

    /**
     * Context.getDrawable(int) exists from Lollipop on, which the annotation declares.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initViews() {
        ImageView mPreView = findViewById(R.id.category_preview);
        TextView mSummary = findViewById(R.id.category_summary);
        mPreView.setImageDrawable(getDrawable(R.drawable.setting_image_recognize));
        mSummary.setText(R.string.setting_image_recognize_description);
    }

    private void initPreferences() {
        mEnabled = (CheckBoxPreference) findPreference("pref_image_recognize_enabled");
        mEnabled.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        Boolean enabled = (Boolean) o;
        if (preference == mEnabled) {
            LogUtils.d("ImageRecognizeSetting", "enabled = " + enabled);
            setEnabled(enabled);
            // update content catcher client config
            ContentCatcherManager.getInstance().updateClientConfig("com.miui.contentextension",
                    "image_pick", enabled);
        } else {
            // Returning false rejects the change for any preference other than mEnabled.
            return false;
        }
        // True lets the check box take the new value.
        return true;
    }

    private boolean isEnabled() {
        return TaplusSettingUtils.getTaplusSetting(this, "pref_image_recognize_enabled", false);
    }

    private void setEnabled(boolean enable) {
        TaplusSettingUtils.putTaplusSetting(this, "pref_image_recognize_enabled", enable);
    }
}
