/*
 * Opens the privacy permission screen with a title extra, and checks that its storage entry sends
 * the user to the system app details page for this package.
 */
package com.miui.contentextension.setting.activity;

import static com.miui.contentextension.setting.activity.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.miui.contentextension.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPermissionActivityTest {
    private final Screens mScreens = new Screens();

    @After
    public void tearDown() {
        mScreens.closeAll();
    }

    @Test
    public void storageEntryOpensTheAppDetailsScreen() {
        // The extra value privacy_permission selects the title, which the assert reads back as the
        // check_privacy_permission string.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyPermissionActivity.class)
                .putExtra("action_bar_title", "privacy_permission");
        PrivacyPermissionActivity activity = mScreens.open(PrivacyPermissionActivity.class, intent);
        assertEquals(activity.getString(R.string.check_privacy_permission), activity.getTitle());

        tap(activity, "key_change_storage_permission");
        Intent details = shadowOf(activity).getNextStartedActivity();
        // The details intent names the package through a package: URI, the form
        // Settings.ACTION_APPLICATION_DETAILS_SETTINGS takes.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.miui.contentextension", details.getDataString());
    }
}
