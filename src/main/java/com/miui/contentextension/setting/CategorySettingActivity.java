/*
 * Shows the settings page for the content category named by the "key_category" intent extra: its
 * preview, coverage text, supporting apps and on/off switch. onCreate closes the page when the
 * extra is empty; otherwise initView and initPreference fill in the layout and preference tree.
 * onResume then decides which supporting-app entries can be tapped to open a market listing.
 * Toggling the switch stores the category's setting through TaplusSettingUtils. For the shops,
 * positions, hotel and scene categories, turning it on first needs location permission and an
 * in-app location consent, and enablePrefConfig keeps the dependent groups enabled in step with
 * the stored value.
 */
package com.miui.contentextension.setting;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.contentextension.R;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.utils.LocationHelper;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.PermissionUtils;
import com.miui.contentextension.utils.TaplusSettingUtils;
import com.miui.contentextension.utils.Utilities;
import com.miui.contentextension.view.LocationRequestDialog;
import com.miui.contentextension.view.SupportPreference;
import com.miui.contentextension.view.TextPreference;

import miui.preference.PreferenceActivity;

public class CategorySettingActivity extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    private static final String TAG = "CategorySettingActivity";

    /**
     * Chooses which branch of initView and initPreference applies, and is also the key under which
     * the category's on/off value is stored.
     */
    private String mCategory;
    private ImageView mCategoryPreview;
    private TextView mCategorySummary;
    private PreferenceCategory mCategoryConfigPref;
    private PreferenceCategory mCoverageConfigPref;
    private PreferenceCategory mSupportConfigPref;
    private CheckBoxPreference mEnableCategoryPref;
    private TextPreference mCoveragePref;
    private SupportPreference mSupportPref;
    private SupportPreference mSecondSupportPref;
    private CheckBoxPreference mOpenBrowserPref;
    private CheckBoxPreference mOpenAppPref;
    /**
     * Package of the app shown as the category's source; it stays null for links and for unknown
     * keys, and onResume then leaves the entry unclickable.
     */
    private String mSupportPackageName;
    /**
     * Assigned only for positions; while it is empty, initPreference removes the second support
     * entry.
     */
    private String mSecondSupportPackageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_settings_category);
        addPreferencesFromResource(R.xml.settings_category);

        Intent intent = getIntent();
        mCategory = intent.getStringExtra("key_category");
        // Without a category nothing can be shown, so the page closes before any view or
        // preference field is set.
        if (!TextUtils.isEmpty(mCategory)) {
            initView();
            initPreference();
        } else {
            LogUtils.i(TAG, "mCategory is empty");
            finish();
        }
    }

    /**
     * Matches the category key against a fixed list to set the title, preview image and summary
     * text; a key outside the list changes none of them.
     */
    private void initView() {
        mCategoryPreview = (ImageView) findViewById(R.id.category_preview);
        mCategorySummary = (TextView) findViewById(R.id.category_summary);

        if (TextUtils.equals(mCategory, "key_category_celebrity")) {
            setTitle(R.string.category_celebrity_title);
            mCategoryPreview.setImageDrawable(getResources()
                    .getDrawable(R.drawable.category_celebrity_preview));
            mCategorySummary.setText(R.string.category_celebrity_summary);
        } else if (TextUtils.equals(mCategory, "key_category_tvplay")) {
            setTitle(R.string.category_films_title);
            mCategoryPreview.setImageDrawable(getResources()
                    .getDrawable(R.drawable.category_tvplay_preview));
            mCategorySummary.setText(R.string.category_films_summary);
        } else if (TextUtils.equals(mCategory, "key_category_books")) {
            setTitle(R.string.category_books_title);
            mCategoryPreview.setImageDrawable(getResources()
                    .getDrawable(R.drawable.category_books_preview));
            mCategorySummary.setText(R.string.category_books_summary);
        } else if (TextUtils.equals(mCategory, "key_category_shops")) {
            setTitle(R.string.category_shops_title);
            mCategoryPreview.setImageDrawable(getResources()
                    .getDrawable(R.drawable.category_restaurant_preview));
            mCategorySummary.setText(R.string.category_shops_summary);
        } else if (TextUtils.equals(mCategory, "key_category_positions")) {
            setTitle(R.string.category_position_title);
            mCategoryPreview.setImageDrawable(getResources()
                    .getDrawable(R.drawable.category_position_preview));
            mCategorySummary.setText(R.string.category_position_summary);
        } else if (TextUtils.equals(mCategory, "key_category_links")) {
            setTitle(R.string.category_links_title);
            mCategoryPreview.setImageDrawable(getResources()
                    .getDrawable(R.drawable.category_links_preview));
            mCategorySummary.setText(R.string.category_links_summary);
        } else if (TextUtils.equals(mCategory, "key_category_flights_trains")) {
            setTitle(R.string.category_flights_trains_title);
            mCategoryPreview.setImageDrawable(getResources()
                    .getDrawable(R.drawable.category_trains_preview));
            mCategorySummary.setText(R.string.category_flights_trains_summary);
        } else if (TextUtils.equals(mCategory, "key_animal_plants")) {
            setTitle(R.string.category_animals_plants_title);
            mCategoryPreview.setImageDrawable(getResources()
                    .getDrawable(R.drawable.category_animal_plants));
            mCategorySummary.setText(R.string.category_animal_plants_summary);
        } else if (TextUtils.equals(mCategory, "key_admini_area")) {
            setTitle(R.string.category_admini_area_title);
            mCategoryPreview.setImageDrawable(getResources()
                    .getDrawable(R.drawable.category_admini_area));
            mCategorySummary.setText(R.string.category_admini_area_summary);
        } else if (TextUtils.equals(mCategory, "key_fiction_duokan")) {
            setTitle(R.string.category_fiction_title);
            mCategoryPreview.setImageDrawable(getResources()
                    .getDrawable(R.drawable.category_fiction));
            mCategorySummary.setText(R.string.category_fiction_summary);
        } else if (TextUtils.equals(mCategory, "key_crtip_hotel")) {
            setTitle(R.string.category_hotel_title);
            mCategoryPreview.setImageDrawable(getResources()
                    .getDrawable(R.drawable.category_hotel));
            mCategorySummary.setText(R.string.category_hotel_summary);
        } else if (TextUtils.equals(mCategory, "key_crtip_scene")) {
            setTitle(R.string.category_scene_title);
            mCategoryPreview.setImageDrawable(getResources()
                    .getDrawable(R.drawable.category_scene));
            mCategorySummary.setText(R.string.category_scene_summary);
        }
    }

    /**
     * Looks up the preferences from settings_category and fills them for the category. That means
     * the stored on/off value (default true, so a never-saved category shows as on), the coverage
     * text with an optional addition, and the supporting app's title, icon and package. The links
     * category instead wires two open-directly checkboxes and has no supporting app. It finishes
     * by removing unused entries and greying groups to match the stored value.
     */
    private void initPreference() {
        mCategoryConfigPref = (PreferenceCategory) findPreference("category_config_pref");
        mCoverageConfigPref = (PreferenceCategory) findPreference("coverage_config_pref");
        mSupportConfigPref = (PreferenceCategory) findPreference("support_config_pref");
        mEnableCategoryPref = (CheckBoxPreference) findPreference("enable_category_pref");
        mEnableCategoryPref.setOnPreferenceChangeListener(this);
        mCoveragePref = (TextPreference) findPreference("coverage_declaration_pref");
        mSupportPref = (SupportPreference) findPreference("support_detail_pref");
        mSecondSupportPref = (SupportPreference) findPreference("second_support_detail_pref");


        // Defaults for a key that matches no branch: the switch keeps its XML state, the groups
        // end up enabled and no feedback notice is added.
        boolean enable = true;
        int feedbackId = -1;
        if (TextUtils.equals(mCategory, "key_category_celebrity")) {
            enable = TaplusSettingUtils.getTaplusSetting(this, mCategory, true);
            mEnableCategoryPref.setChecked(enable);
            mCoveragePref.setText(getString(R.string.coverage_celebrity_summary));
            mCoveragePref.setAddition(getString(R.string.coverage_celebrity_summary_addition));
            feedbackId = R.string.coverage_celebrity_summary_feedback;
            mSupportPref.setSupportTitle(getString(R.string.category_celebrity_support));
            mSupportPref.setSupportDrawable(R.drawable.com_hudong_baike3g);
            mSupportPackageName = "com.hudong.baike3g";
        } else if (TextUtils.equals(mCategory, "key_category_tvplay")) {
            enable = TaplusSettingUtils.getTaplusSetting(this, mCategory, true);
            mEnableCategoryPref.setChecked(enable);
            mCoveragePref.setText(getString(R.string.coverage_films_summary));
            feedbackId = R.string.coverage_films_summary_feedback;
            mSupportPref.setSupportTitle(getString(R.string.category_films_support));
            mSupportPref.setSupportDrawable(R.drawable.com_douban_frodo);
            mSupportPackageName = "com.douban.frodo";
        } else if (TextUtils.equals(mCategory, "key_category_books")) {
            enable = TaplusSettingUtils.getTaplusSetting(this, mCategory, true);
            mEnableCategoryPref.setChecked(enable);
            mCoveragePref.setText(getString(R.string.coverage_books_summary));
            feedbackId = R.string.coverage_books_summary_feedback;
            mSupportPref.setSupportTitle(getString(R.string.category_films_support));
            mSupportPref.setSupportDrawable(R.drawable.com_douban_frodo);
            mSupportPackageName = "com.douban.frodo";
        } else if (TextUtils.equals(mCategory, "key_category_shops")) {
            enable = TaplusSettingUtils.getTaplusSetting(this, mCategory, true);
            mEnableCategoryPref.setChecked(enable);
            mCoveragePref.setText(getString(R.string.coverage_shops_summary));
            mCoveragePref.setAddition(getString(R.string.coverage_shops_summary_addition));
            feedbackId = R.string.coverage_shops_summary_feedback;
            mSupportPref.setSupportTitle(getString(R.string.category_shops_support));
            mSupportPref.setSupportDrawable(R.drawable.com_dianping_v1);
            mSupportPackageName = "com.dianping.v1";
        } else if (TextUtils.equals(mCategory, "key_category_positions")) {
            enable = TaplusSettingUtils.getTaplusSetting(this, mCategory, true);
            mEnableCategoryPref.setChecked(enable);
            mCoveragePref.setText(getString(R.string.coverage_position_summary));
            mCoveragePref.setAddition(getString(R.string.coverage_position_summary_addition));
            feedbackId = R.string.coverage_position_summary_feedback;
            mSupportPref.setSupportTitle(getString(R.string.category_position_support));
            mSupportPref.setSupportDrawable(R.drawable.com_autonavi_minimap);
            mSupportPackageName = "com.autonavi.minimap";
            mSecondSupportPref.setSupportTitle(R.string.category_position_support_tmap);
            mSecondSupportPref.setSupportDrawable(R.drawable.com_tencent_map);
            mSecondSupportPackageName = "com.tencent.map";
        } else if (TextUtils.equals(mCategory, "key_category_links")) {
            enable = TaplusSettingUtils.getTaplusSetting(this, mCategory, true);
            mEnableCategoryPref.setChecked(enable);
            mCoveragePref.setText(getString(R.string.coverage_links_summary));
            mCoveragePref.setAddition(getString(R.string.coverage_links_summary_addition));
            feedbackId = R.string.coverage_links_summary_feedback;
            // These checkboxes are looked up only for links, so for any other category both fields
            // stay null and onPreferenceChange can't match them. Each value defaults to false when
            // never saved.
            mOpenBrowserPref = (CheckBoxPreference)
                    findPreference("open_directly_with_browser_pref");
            boolean openBrowser = TaplusSettingUtils.getTaplusSetting(this,
                    "key_open_with_browser_directly", false);
            mOpenBrowserPref.setChecked(openBrowser);
            mOpenBrowserPref.setOnPreferenceChangeListener(this);
            mOpenAppPref = (CheckBoxPreference) findPreference("open_directly_with_app_pref");
            boolean openApp = TaplusSettingUtils.getTaplusSetting(this,
                    "key_open_with_app_directly", false);
            mOpenAppPref.setChecked(openApp);
            mOpenAppPref.setOnPreferenceChangeListener(this);
        } else if (TextUtils.equals(mCategory, "key_category_flights_trains")) {
            enable = TaplusSettingUtils.getTaplusSetting(this, mCategory, true);
            mEnableCategoryPref.setChecked(enable);
            mCoveragePref.setText(getString(R.string.coverage_flight_trains_summary));
            feedbackId = R.string.coverage_flight_trains_summary_feedback;
            mSupportPref.setSupportTitle(getString(R.string.category_ctrip_support));
            mSupportPref.setSupportDrawable(R.drawable.ctrip_android_view);
            mSupportPackageName = "ctrip.android.view";
        } else if (TextUtils.equals(mCategory, "key_animal_plants")) {
            enable = TaplusSettingUtils.getTaplusSetting(this, mCategory, true);
            mEnableCategoryPref.setChecked(enable);
            mCoveragePref.setText(getString(R.string.coverage_animal_plants_summary));
            mCoveragePref.setAddition(getString(R.string.coverage_animal_plants_summary_addition));
            feedbackId = R.string.coverage_animal_plants_summary_feedback;
            mSupportPref.setSupportTitle(getString(R.string.category_celebrity_support));
            mSupportPref.setSupportDrawable(R.drawable.com_hudong_baike3g);
            mSupportPackageName = "com.hudong.baike3g";
        } else if (TextUtils.equals(mCategory, "key_admini_area")) {
            enable = TaplusSettingUtils.getTaplusSetting(this, mCategory, true);
            mEnableCategoryPref.setChecked(enable);
            mCoveragePref.setText(getString(R.string.coverage_admini_area_summary));
            mCoveragePref.setAddition(getString(R.string.coverage_admini_area_summary_addition));
            feedbackId = R.string.coverage_admini_area_summary_feedback;
            mSupportPref.setSupportTitle(getString(R.string.category_celebrity_support));
            mSupportPref.setSupportDrawable(R.drawable.com_hudong_baike3g);
            mSupportPackageName = "com.hudong.baike3g";
        } else if (TextUtils.equals(mCategory, "key_fiction_duokan")) {
            enable = TaplusSettingUtils.getTaplusSetting(this, mCategory, true);
            mEnableCategoryPref.setChecked(enable);
            mCoveragePref.setText(getString(R.string.coverage_fiction_summary));
            feedbackId = R.string.coverage_fiction_summary_feedback;
            mSupportPref.setSupportTitle(getString(R.string.category_fiction_duokan_support));
            mSupportPref.setSupportDrawable(R.drawable.com_duokan_reader);
            mSupportPackageName = "com.duokan.reader";
        } else if (TextUtils.equals(mCategory, "key_crtip_hotel")) {
            enable = TaplusSettingUtils.getTaplusSetting(this, mCategory, true);
            mEnableCategoryPref.setChecked(enable);
            mCoveragePref.setText(getString(R.string.coverage_hotel_summary));
            feedbackId = R.string.coverage_hotel_summary_feedback;
            mSupportPref.setSupportTitle(getString(R.string.category_ctrip_support));
            mSupportPref.setSupportDrawable(R.drawable.ctrip_android_view);
            mSupportPackageName = "ctrip.android.view";
        } else if (TextUtils.equals(mCategory, "key_crtip_scene")) {
            enable = TaplusSettingUtils.getTaplusSetting(this, mCategory, true);
            mEnableCategoryPref.setChecked(enable);
            mCoveragePref.setText(getString(R.string.coverage_scene_summary));
            feedbackId = R.string.coverage_scene_summary_feedback;
            mSupportPref.setSupportTitle(getString(R.string.category_ctrip_support));
            mSupportPref.setSupportDrawable(R.drawable.ctrip_android_view);
            mSupportPackageName = "ctrip.android.view";
        }

        // -1 marks a category without a feedback string; links is the only listed key that leaves
        // it unset.
        if (feedbackId != -1) {
            mCoveragePref.setFeedback(TaplusSettingUtils.getFeedbackNotice(this, feedbackId));
        }
        // Only positions names a second supporting app, so for every other category the empty
        // entry is dropped from the support group.
        if (TextUtils.isEmpty(mSecondSupportPackageName)) {
            mSupportConfigPref.removePreference(mSecondSupportPref);
        }

        // The group the category doesn't use is removed: links keeps the category config group
        // with its open-directly checkboxes, and all other keys keep the support group.
        // enablePrefConfig toggles exactly the group left here.
        if (TextUtils.equals(mCategory, "key_category_links")) {
            getPreferenceScreen().removePreference(mSupportConfigPref);
        } else {
            getPreferenceScreen().removePreference(mCategoryConfigPref);
        }
        // Greys out the coverage and remaining group when the stored value is off, so the page
        // opens matching the saved state.
        enablePrefConfig(enable);
    }

    /**
     * Runs on every resume so that coming back after installing a supporting app makes its entry
     * stop responding. An entry is clickable only when it has a package name and that package
     * isn't installed; a click then reaches onPreferenceClick.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Guarded because these fields are assigned only in initPreference.
        if (mSupportPref != null) {
            if (!TextUtils.isEmpty(mSupportPackageName)
                    && !Utilities.isInstalled(getApplicationContext(), mSupportPackageName)) {
                mSupportPref.setOnPreferenceClickListener(this);
                mSupportPref.setSelectable(true);
            } else {
                mSupportPref.setOnPreferenceClickListener(null);
                mSupportPref.setSelectable(false);
            }
        }
        if (mSecondSupportPref != null) {
            if (!TextUtils.isEmpty(mSecondSupportPackageName)
                    && !Utilities.isInstalled(getApplicationContext(), mSecondSupportPackageName)) {
                mSecondSupportPref.setOnPreferenceClickListener(this);
                mSecondSupportPref.setSelectable(true);
            } else {
                mSecondSupportPref.setOnPreferenceClickListener(null);
                mSecondSupportPref.setSelectable(false);
            }
        }
    }

    /**
     * Every registered listener here is on a CheckBoxPreference, so the new value is a Boolean.
     * Returning true lets the checkbox show the new state at once, even while enabling a location
     * category still waits on permission or consent. Those paths later set the check mark
     * themselves, in onDismiss and onRequestPermissionsResult.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Boolean newVal = (Boolean) newValue;
        if (preference == mEnableCategoryPref) {
            enableCategory(newVal.booleanValue());
        } else if (preference == mOpenBrowserPref) {
            TaplusSettingUtils.putTaplusSetting(this,
                    "key_open_with_browser_directly", newVal);
        } else if (preference == mOpenAppPref) {
            TaplusSettingUtils.putTaplusSetting(this,
                    "key_open_with_app_directly", newVal);
        }
        return true;
    }

    /**
     * Turning on shops, positions, hotel or scene needs location, so the value is not written
     * here. It is stored only after the permission callback runs, through enableCategory() or
     * onRequestPermissionsResult. Turning any category off, or turning on one that needs no
     * location, is stored and reflected in the groups right away.
     */
    private void enableCategory(boolean enable) {
        if (enable && ("key_category_shops".equals(mCategory)
                || "key_category_positions".equals(mCategory)
                || "key_crtip_hotel".equals(mCategory)
                || "key_crtip_scene".equals(mCategory))) {
            PermissionUtils.requestLocationPermissions(this,
                    new PermissionUtils.RequestCallBack() {
                        @Override
                        public void hasPermissions() {
                            // Holding the system permission isn't enough: the app also keeps its
                            // own consent flag, and until that is set the consent dialog is shown
                            // instead of enabling.
                            if (LocationHelper.isAuthLocation(CategorySettingActivity.this)) {
                                enableCategory();
                            } else {
                                showLocationDialog();
                            }
                        }
                    });
        } else {
            TaplusSettingUtils.putTaplusSetting(this, mCategory, enable);
            enablePrefConfig(enable);
        }
    }

    /**
     * Agreeing records consent, stores the category as on and registers the service's location
     * listener. Dismissing re-syncs the checkbox with the consent flag, so closing without ever
     * agreeing unchecks it again.
     */
    private void showLocationDialog() {
        LocationRequestDialog dialog = new LocationRequestDialog(this,
                new LocationRequestDialog.DialogListener() {
                    @Override
                    public void onAgreeClick() {
                        LocationHelper.setAuthLocation(CategorySettingActivity.this, true);
                        enableCategory();
                        TextContentExtensionService.registerLocationListener(CategorySettingActivity.this);
                    }

                    @Override
                    public void onDismiss() {
                        mEnableCategoryPref.setChecked(LocationHelper.isAuthLocation(CategorySettingActivity.this));
                    }
                });
        // Showing a dialog on an activity that is finishing or destroyed fails because its window
        // is gone, so the dialog is skipped in that case.
        if (!isFinishing() && !isDestroyed()) {
            dialog.show();
        }
    }

    /**
     * Shared by the consent paths: it stores the category as on and enables the groups, but leaves
     * the checkbox alone, since onPreferenceChange has already checked it.
     */
    private void enableCategory() {
        TaplusSettingUtils.putTaplusSetting(
                CategorySettingActivity.this, mCategory, true);
        enablePrefConfig(true);
    }

    /**
     * Handles only request code 1. grantResults is not read; both coarse and fine location are
     * queried again, and the category counts as enabled only if both are held. For example, coarse
     * granted but fine denied gives false: the checkbox is unchecked, the value stored off, the
     * groups greyed and the consent flag cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                boolean enable = true;
                if (!PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        || !PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    enable = false;
                }
                mEnableCategoryPref.setChecked(enable);
                TaplusSettingUtils.putTaplusSetting(this, mCategory, enable);
                enablePrefConfig(enable);
                // A granted system permission also counts as in-app consent here, so no consent
                // dialog follows, and the location listener is registered only when enabled.
                LocationHelper.setAuthLocation(this, enable);
                if (enable) {
                    TextContentExtensionService.registerLocationListener(this);
                }
                break;
        }
    }

    /**
     * The coverage group always follows the value. Of the other two groups, only the one
     * initPreference kept is toggled, using the same links-or-other split.
     */
    private void enablePrefConfig(boolean enable) {
        mCoverageConfigPref.setEnabled(enable);
        if (TextUtils.equals(mCategory, "key_category_links")) {
            mCategoryConfigPref.setEnabled(enable);
        } else {
            mSupportConfigPref.setEnabled(enable);
        }
    }

    /**
     * Reached only for support entries that onResume made clickable, meaning their app isn't
     * installed; it opens that package's market page.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == mSupportPref) {
            Utilities.openInMarket(getApplicationContext(), mSupportPackageName);
        } else if (preference == mSecondSupportPref) {
            Utilities.openInMarket(getApplicationContext(), mSecondSupportPackageName);
        }
        return true;
    }
}
