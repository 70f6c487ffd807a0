/*
 * Settings screen that shows DevModeFragment. The base onCreate obtains the fragment through
 * getFragment. The activity registers with App after creation and unregisters on destroy.
 */
package com.miui.contentextension.setting.activity;

import android.os.Bundle;

import com.miui.contentextension.App;
import com.miui.contentextension.setting.fragment.DevModeFragment;
import com.miui.contentextension.setting.fragment.SettingsBaseFragment;

public class DevModeActivity extends SettingsBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().onActivityCreated(this);
    }

    @Override
    protected SettingsBaseFragment getFragment() {
        // The base class asks for this once per onCreate, so a fresh fragment is built each time,
        // including after recreation.
        return new DevModeFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.getInstance().onActivityDestroy(this);
    }

}
