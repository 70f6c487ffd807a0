/*
 * Builds the app blacklist screen and keeps it in step with the stored list. Loading runs in
 * stages: the app list arrives through onResult, then LoadBlackListFromFile reads the saved
 * blacklist on the pool and keeps installed packages only. It then posts initAppPreference to the
 * main thread, which puts one check box row per app into either the blacklisted or the other
 * category. Toggles edit mBlackListToShow and mark it changed, and onStop then pushes the list to
 * the service config and writes it to file. mBlackListToShow is filled on a worker thread and
 * later read and edited on the main thread.
 */
package com.miui.contentextension.setting.fragment;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.miui.contentextension.R;
import com.miui.contentextension.analy.SettingsAnaly;
import com.miui.contentextension.data.common.ContentExtensionConfig;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.setting.preference.BlacklistItemPreference;
import com.miui.contentextension.utils.AppInfoCaches;
import com.miui.contentextension.utils.Callback;
import com.miui.contentextension.utils.ExtensionThreadPool;
import com.miui.contentextension.utils.FileUtils;
import com.miui.contentextension.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

public class BlacklistSettingFragment extends SettingsBaseFragment implements
        Callback<List<String>>, Preference.OnPreferenceChangeListener {
    private Context mContext;
    /**
     * Every app from Utilities.getAllAppsAsync; one row is made for each.
     */
    private List<String> mAppList = new ArrayList<>();
    /**
     * Blacklisted packages: installed ones from the file, then whatever the user checks or
     * unchecks.
     */
    private ArrayList<String> mBlackListToShow = new ArrayList<>();
    private PreferenceCategory mBlacklistPref;
    private PreferenceCategory mNoBlacklistPref;
    /**
     * Id returned by the pool for the file load, used in onDestroy to drop it.
     */
    private int mRunnableId;
    /**
     * Set by any toggle and cleared after a save, so onStop saves only when something changed.
     */
    private boolean mBlackListChanged;
    private AppInfoCaches mAppInfoCaches;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        mAppInfoCaches = new AppInfoCaches(mContext);
        // Created here and released in onDestroy; every row borrows this one cache for icons and
        // labels.
        mAppInfoCaches.onCreate();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        mBlacklistPref = (PreferenceCategory) findPreference("key_blacklist");
        mNoBlacklistPref = (PreferenceCategory) findPreference("key_no_blacklist");
        // Passes this fragment as the callback, so onResult starts the next stage.
        Utilities.getAllAppsAsync(mContext, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        saveBlackList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the blacklist load, by its id; a load already done builds no rows once detached.
        ExtensionThreadPool.getInstance().remove(mRunnableId);
        mAppInfoCaches.onDestroy();
    }

    private void initAppPreference() {
        for (String packageName : mAppList) {
            BlacklistItemPreference pre = new BlacklistItemPreference(mContext, mAppInfoCaches);
            pre.setPackageName(packageName);
            // The key is the package name, which onPreferenceChange reads back.
            pre.setKey(packageName);
            pre.setOnPreferenceChangeListener(this);
            // Where a row goes is decided once here; toggling later flips its box but does not
            // move it.
            if (mBlackListToShow.contains(packageName)) {
                mBlacklistPref.addPreference(pre);
                pre.setChecked(true);
                continue;
            }
            mNoBlacklistPref.addPreference(pre);
            pre.setChecked(false);
        }
        updatePreference();
    }

    private void updatePreference() {
        int blackListSize = mBlackListToShow.size();
        // With 10 apps and 3 blacklisted, the titles read 3 and 7; an empty blacklist hides its
        // category.
        int noBlacklistSize = mAppList.size() - blackListSize;
        if (mBlackListToShow.size() > 0) {
            mBlacklistPref.setTitle(getResources().getQuantityString(R.plurals.settings_added_blacklist_title,
                    blackListSize, blackListSize));
            mBlacklistPref.setVisible(true);
        } else {
            mBlacklistPref.setVisible(false);
        }
        // With 5 apps all blacklisted, nothing is left for the other category, so it is hidden.
        if (mBlackListToShow.size() >= mAppList.size()) {
            mNoBlacklistPref.setVisible(false);
        } else {
            mNoBlacklistPref.setTitle(getResources().getQuantityString(R.plurals.settings_no_added_blacklist_title,
                    noBlacklistSize, noBlacklistSize));
            mNoBlacklistPref.setVisible(true);
        }
    }

    @Override
    public void onResult(List<String> data) {
        mAppList.addAll(data);
        mRunnableId = ExtensionThreadPool.getInstance().submit(new LoadBlackListFromFile());
    }

    @Override
    protected int getPreferencesResourceId() {
        return R.xml.settings_blacklist;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String packageName = preference.getKey();
        boolean checked = (boolean) newValue;
        if (checked) {
            mBlackListToShow.add(packageName);
        } else {
            mBlackListToShow.remove(packageName);
        }
        SettingsAnaly.trackSettingAppBlacklist(checked, packageName);
        mBlackListChanged = true;
        return true;
    }

    private void saveBlackList() {
        if (mBlackListChanged) {
            // The config may be null; the file is still written.
            ContentExtensionConfig config = TextContentExtensionService.getContentExtensionConfig();
            if (config != null) {
                config.reloadBlackListConfig(mBlackListToShow);
            }
            ExtensionThreadPool.getInstance().runInBackgroud(new Runnable() {
                @Override
                public void run() {
                    FileUtils.writeBlackListToFile(mContext, mBlackListToShow);
                }
            });
            // Reset once the write is queued, so a later stop with no changes skips both steps.
            mBlackListChanged = false;
        }
    }

    private class LoadBlackListFromFile implements Runnable {
        @Override
        public void run() {
            List<String> blackList = FileUtils.getBlackListFromFile(mContext);
            for (String packageName : blackList) {
                // Packages no longer installed are dropped, so they are neither shown nor counted.
                if (Utilities.isInstalled(mContext, packageName)) {
                    mBlackListToShow.add(packageName);
                }
            }
            // Rows are built on the main thread, unless the screen has closed by then.
            ExtensionThreadPool.getInstance().postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        initAppPreference();
                    }
                }
            });
        }
    }
}
