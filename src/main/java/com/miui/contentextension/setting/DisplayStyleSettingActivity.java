/*
 * Lets the user choose between two result display styles, shown as two clickable rows that each
 * hold a check box and act as a pair of radio buttons. The choice is stored as a boolean Taplus
 * setting, where true means the right row. Each click writes the setting and also pushes the value
 * to TextContentExtensionService. onResume rereads the stored value so the boxes match it each
 * time the screen is shown.
 */
package com.miui.contentextension.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.miui.contentextension.R;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.TaplusSettingUtils;

import miui.preference.PreferenceActivity;

public class DisplayStyleSettingActivity extends PreferenceActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.setting_display_style_title);
        setContentView(R.layout.setting_layout_display_style);
        addPreferencesFromResource(R.xml.settings_display_style);
        // Must follow setContentView, since the rows and boxes are looked up in that layout.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshCheckBoxState();
    }

    LinearLayout mLeftLayout;
    CheckBox mLeftCheckBox;

    LinearLayout mRightLayout;
    CheckBox mRightCheckBox;

    private void initViews() {
        mLeftCheckBox = findViewById(R.id.cb_left_display_style);
        mLeftLayout = findViewById(R.id.ll_left_display_style);
        // The whole row takes the click, not only the check box inside it.
        mLeftLayout.setOnClickListener(this);

        mRightCheckBox = findViewById(R.id.cb_right_display_style);
        mRightLayout = findViewById(R.id.ll_right_display_style);
        mRightLayout.setOnClickListener(this);
    }


    private void refreshCheckBoxState() {
        // Returns untouched if either box was not found in the layout.
        if (mRightCheckBox == null || mLeftCheckBox == null) {
            return;
        }
        boolean isFoldFirst = isFoldFirst();
        LogUtils.i("DisplayStyleSetting",  "is fold = " + isFoldFirst);
        // Nothing stored reads as false, so on first use the left box is the one checked.
        if (isFoldFirst) {
            mRightCheckBox.setChecked(true);
        } else {
            mLeftCheckBox.setChecked(true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mLeftLayout) {
            mLeftCheckBox.setChecked(true);
            mRightCheckBox.setChecked(false);
            setFoldFirst(false);
        } else if (v == mRightLayout) {
            mLeftCheckBox.setChecked(false);
            mRightCheckBox.setChecked(true);
            setFoldFirst(true);
        }
    }

    private void setFoldFirst(boolean enable) {
        TaplusSettingUtils.putTaplusSetting(this, "key_always_shrink_taplus_result", enable);
        // Also hands the value to the service directly, besides storing it in the setting.
        TextContentExtensionService.setShrinkResult(enable);
    }

    private boolean isFoldFirst() {
        return TaplusSettingUtils.getTaplusSetting(this, "key_always_shrink_taplus_result", false);
    }
}
