/*
 * Exercises the preference-based settings screens under Robolectric by opening each activity and
 * tapping rows or views as a user does. Each test then checks both the screen's state and what it
 * writes. Writes are read back through TaplusSettingUtils, Settings.System, the catcher manager or
 * the activities the screen starts. The location categories show the two paths a switch can take:
 * asking for permission first, or, with permission already held, asking for consent in a dialog.
 */
package com.miui.contentextension.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Spanned;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.contentextension.R;
import com.miui.contentextension.text.activity.FeedBackDetailActivity;
import com.miui.contentextension.utils.LocationHelper;
import com.miui.contentextension.utils.TaplusSettingUtils;
import com.miui.contentextension.view.CustomUrlSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import miui.contentcatcher.sdk.ContentCatcherManager;

@RunWith(RobolectricTestRunner.class)
public class OldSettingsScreensTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    private static CategorySettingActivity openCategory(String category) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategorySettingActivity.class)
                .putExtra("key_category", category);
        // setup takes the activity through create, start, resume and into view, so its preference
        // list is built and laid out.
        return Robolectric.buildActivity(CategorySettingActivity.class, intent).setup().get();
    }

    /** Taps the preference's row in the screen's list, as the user does. */
    private static void tap(PreferenceActivity activity, String key) {
        Preference pref = activity.findPreference(key);
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compares by identity, so the row must hold the very Preference object the screen
            // found.
            if (adapter.getItem(i) == pref) {
                // A null view is passed; the position and id select the preference to click.
                list.performItemClick(null, i, adapter.getItemId(i));
                // Runs anything the click posted to the main looper before the caller checks
                // state.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A key with no row in the list, such as a hidden preference, fails the test.
        throw new AssertionError("no row for " + key);
    }

    private boolean setting(String key) {
        // Missing settings read as false.
        return TaplusSettingUtils.getTaplusSetting(mContext, key, false);
    }

    @Test
    public void categorySwitchWritesTheCategorySetting() {
        CategorySettingActivity activity = openCategory("key_category_celebrity");
        assertEquals(mContext.getString(R.string.category_celebrity_title), activity.getTitle().toString());
        CheckBoxPreference enable = (CheckBoxPreference) activity.findPreference("enable_category_pref");
        // The celebrity category starts switched on.
        assertTrue(enable.isChecked());

        tap(activity, "enable_category_pref");

        assertFalse(enable.isChecked());
        // The category's own key in Settings.System is written as 0, while -1 would mean it was
        // never written.
        assertEquals(0, android.provider.Settings.System.getInt(mContext.getContentResolver(),
                "key_category_celebrity", -1));
        // Turning the category off also disables its coverage row.
        assertFalse(activity.findPreference("coverage_config_pref").isEnabled());
    }

    @Test
    public void locationCategoryAsksForLocationPermission() {
        // Starts the shops category off so the tap turns it on.
        TaplusSettingUtils.putTaplusSetting(mContext, "key_category_shops", false);
        CategorySettingActivity activity = openCategory("key_category_shops");

        tap(activity, "enable_category_pref");
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Coarse is asked before fine.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[0]);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[1]);
        // Nothing is written while the permission request is still open.
        assertFalse(setting("key_category_shops"));

        shadowOf(activity.getApplication()).grantPermissions(asked);
        // Feeds the grant back as the system would, with request code 1, which then writes the
        // setting and records the location authorization.
        activity.onRequestPermissionsResult(1, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        assertTrue(setting("key_category_shops"));
        assertTrue(LocationHelper.isAuthLocation(mContext));
    }

    @Test
    public void locationCategoryWithPermissionAsksConsentFirst() {
        // With both location permissions already held, the tap asks for consent instead of
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        TaplusSettingUtils.putTaplusSetting(mContext, "key_crtip_hotel", false);
        CategorySettingActivity activity = openCategory("key_crtip_hotel");
        CheckBoxPreference enable = (CheckBoxPreference) activity.findPreference("enable_category_pref");

        tap(activity, "enable_category_pref");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Declining leaves the switch and the setting off.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(enable.isChecked());
        assertFalse(setting("key_crtip_hotel"));

        tap(activity, "enable_category_pref");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(enable.isChecked());
        assertTrue(setting("key_crtip_hotel"));
        assertTrue(LocationHelper.isAuthLocation(mContext));
    }

    @Test
    public void supportAppNotInstalledOpensItsStorePage() {
        CategorySettingActivity activity = openCategory("key_category_tvplay");

        // The category's support app is not installed here, so the tap opens its store page.
        tap(activity, "support_detail_pref");

        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.douban.frodo", market.getDataString());
    }

    @Test
    public void coverageFeedbackLinkOpensFeedbackScreen() {
        CategorySettingActivity activity = openCategory("key_category_books");
        ListView list = activity.getListView();
        TextView feedback = null;
        // Walks the visible rows until one holds a text3 view, the coverage text ending in the
        // feedback link.
        for (int i = 0; i < list.getChildCount() && feedback == null; i++) {
            feedback = list.getChildAt(i).findViewById(R.id.text3);
        }
        assertTrue(feedback.getText().toString().endsWith(mContext.getString(R.string.feedback_link)));

        CustomUrlSpan[] links = ((Spanned) feedback.getText()).getSpans(0, feedback.length(), CustomUrlSpan.class);
        // Clicking the first link span opens the feedback screen.
        links[0].onClick(feedback);

        assertEquals(FeedBackDetailActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void displayStyleChoiceWritesFoldSetting() {
        DisplayStyleSettingActivity activity = Robolectric.buildActivity(DisplayStyleSettingActivity.class,
                new Intent(mContext, DisplayStyleSettingActivity.class)).setup().get();
        android.widget.CheckBox left = activity.findViewById(R.id.cb_left_display_style);
        android.widget.CheckBox right = activity.findViewById(R.id.cb_right_display_style);
        // Left is the starting choice.
        assertTrue(left.isChecked());

        // The tap goes to the right option's row container, not the check box itself, and checks
        // right while unchecking left.
        activity.findViewById(R.id.ll_right_display_style).performClick();

        assertTrue(right.isChecked());
        assertFalse(left.isChecked());
        assertTrue(setting("key_always_shrink_taplus_result"));
    }

    @Test
    public void imageRecognitionSwitchWritesSettingAndCatcherConfig() {
        ImageRecognizeSettingActivity activity = Robolectric.buildActivity(ImageRecognizeSettingActivity.class,
                new Intent(mContext, ImageRecognizeSettingActivity.class)).setup().get();
        // Image recognition starts off.
        assertFalse(((CheckBoxPreference) activity.findPreference("pref_image_recognize_enabled")).isChecked());

        tap(activity, "pref_image_recognize_enabled");

        assertTrue(setting("pref_image_recognize_enabled"));
        // Turning it on also enables the image_pick job for the app's package in the catcher
        // manager.
        assertTrue(ContentCatcherManager.getInstance().isClientJobEnabled("com.miui.contentextension", "image_pick"));
    }
}
