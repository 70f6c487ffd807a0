/*
 * Base activity that applies the layout UI mode on creation and again on each configuration
 * change, and lays out the notch area once, on creation.
 */
package com.miui.contentextension;

import android.content.res.Configuration;
import android.os.Bundle;

import com.miui.contentextension.utils.NotchUtils;

import java.lang.ref.WeakReference;

import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.LayoutUiModeHelper;

public class BaseActivity extends AppCompatActivity {
    /**
     * Private and never reassigned in this class, so it stays true and both UI-mode calls run.
     */
    private boolean mAdapterGestureLineEnable = true;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WeakReference<BaseActivity> weakRefActivity = new WeakReference<BaseActivity>(this);
        if (mAdapterGestureLineEnable) {
            LayoutUiModeHelper.autoSetLayoutUiMode(this);
        }
        // Runs only in onCreate; a configuration change does not redo the notch layout.
        NotchUtils.layoutNotchArea(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Repeated here so that a new configuration recomputes the layout UI mode instead of
        // keeping the one set in onCreate.
        if (mAdapterGestureLineEnable) {
            LayoutUiModeHelper.autoSetLayoutUiMode(this);
        }
    }
}
