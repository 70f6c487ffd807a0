/*
 * Runs the main settings screen: a master switch, a clipboard switch, an operation-mode selector,
 * an image save mode and entries for the blacklist, privacy policy, developer mode and about.
 * initPreferences binds the entries from R.xml.settings_main once. onResume re-reads the stored
 * switch state each time the page shows and decides which entries appear. User changes arrive in
 * onPreferenceChange, which may first route through CTA or privacy consent or a gesture-conflict
 * dialog, and only then persists through setTaplusEnable, setClipboardEnable or setOperationMode.
 * Results of consent shown by the host activity come back as EventBus events, handled on the main
 * thread while the fragment is registered between onCreate and onDestroy.
 */
package com.miui.contentextension.setting.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.miui.contentextension.App;
import com.miui.contentextension.R;
import com.miui.contentextension.analy.Analy;
import com.miui.contentextension.analy.SettingsAnaly;
import com.miui.contentextension.setting.DevModeCloseEvent;
import com.miui.contentextension.setting.activity.AboutActivity;
import com.miui.contentextension.setting.activity.DevModeActivity;
import com.miui.contentextension.setting.activity.MainSettingsActivity;
import com.miui.contentextension.setting.activity.PrivacyPolicyActivity;
import com.miui.contentextension.setting.cta.CtaEvent;
import com.miui.contentextension.setting.preference.GuidePreference;
import com.miui.contentextension.setting.activity.BlacklistSettingActivity;
import com.miui.contentextension.utils.ContentCatcherUtil;
import com.miui.contentextension.utils.CtaAndPrivacyUpdateUtil;
import com.miui.contentextension.utils.DeviceUtils;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.SuperImageUtils;
import com.miui.contentextension.utils.TaplusSettingUtils;
import com.miui.contentextension.utils.Utilities;
import com.miui.contentextension.utils.Utils;

import miuix.appcompat.app.AlertDialog;
import miuix.preference.DropDownPreference;
import miuix.preference.TextPreference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the click, change and guide-click listener for its own preferences, and tells them apart
 * by comparing references with the cached fields.
 */
public class MainSettingsFragment extends SettingsBaseFragment implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener, GuidePreference.OnGuidePreferenceClickListener {
    private static final String TAG = "Taplus.MainSettingsFragment";

    /**
     * Keys looked up in R.xml.settings_main; if a key does not match the XML, findPreference
     * returns null for that entry.
     */
    private static final String ENABLE_TAPLUS_PREF = "enable_taplus_pref";
    private static final String OPERATION_MODE_PREF = "operation_mode_pref";
    private static final String APP_BLACKLIST_PREF = "app_blacklist_pref";
    private static final String PRIVACY_POLICY_PREF = "privacy_policy_pref";
    private static final String DEVELOPER_MODE_PREF = "developer_mode_pref";
    private static final String ABOUT_VERSION_PREF = "about_version_pref";
    private static final String OPERATION_MODE_PREF_OLD = "operation_mode_pref_old";
    private static final String ENABLE_CLIPBOARD_PREF = "enable_clipboard_pref";

    private CheckBoxPreference mEnableTaplusPreference;
    private DropDownPreference mOperationModePreference;
    private Preference mAppBlacklistPreference;

    private Preference mPrivacyPolicyPreference;
    private Preference mDevPreference;
    /**
     * Only assigned on system versions 11 and below, where it replaces the drop-down; otherwise it
     * stays null, hence the null checks before use.
     */
    private TextPreference mOperationModePreferenceOld;

    private GuidePreference mGuidePreference;
    private TextPreference mAboutPreference;

    /**
     * Kept so a previously shown dialog can be dismissed before a new one is built, leaving at
     * most one open.
     */
    private AlertDialog mOperationModeDialog;
    private AlertDialog mDoubleLongPressConflictDialog;

    private PreferenceCategory mCommonSettingsCategory;
    /**
     * Set in onAttach and used for every settings read and write, so the other methods assume the
     * fragment is attached.
     */
    private Context mContext;

    private DropDownPreference mImageSaveModePreference;

    private CheckBoxPreference mEnableClipboardPreference;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus throws if the same subscriber is registered twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        initPreferences();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so no events reach a destroyed fragment.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        LogUtils.i(TAG, "Preference: " + preference.getKey());

        Intent intent = null;
        // Activity entries build an Intent that is started at the end; the old operation-mode
        // entry opens a dialog instead and leaves the Intent null.
        if (preference == mAppBlacklistPreference) {
            SettingsAnaly.trackEnterWhitelist();
            intent = new Intent(mContext, BlacklistSettingActivity.class);
        } else if (preference == mPrivacyPolicyPreference) {
            Intent privacyIntent = new Intent(mContext, PrivacyPolicyActivity.class);
            privacyIntent.putExtra("action_bar_title", "privacy_policy");
            if (getActivity() != null) {
                // Started from the host activity with request code 101, so the result is delivered
                // to the activity and not to this fragment; it returns early to skip the shared
                // start below.
                getActivity().startActivityForResult(privacyIntent, 101);
            }
            return true;
        } else if (preference == mDevPreference) {
            intent = new Intent(mContext, DevModeActivity.class);
            intent.putExtra("action_bar_title", "dev_mode");
        } else if (preference == mOperationModePreferenceOld) {
            showOperationModeDialog();
        } else if (preference == mAboutPreference) {
            intent = new Intent(mContext, AboutActivity.class);
        }

        if (intent != null) {
            startActivity(intent);
        }
        // Returns true for every click, marking it handled.
        return true;
    }

    private void showOperationModeDialog() {
        // The dialog preselects the stored item via getPressItemIndex; a selection is written by
        // OperationModeDialogListener, which also updates the guide animation and the old text
        // entry.
        final CharSequence[] choiceItems = ContentCatcherUtil.getPressItems(App.getInstance());
        if (mOperationModeDialog != null) {
            mOperationModeDialog.dismiss();
            mOperationModeDialog = null;
        }
        mOperationModeDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialog_Theme_DayNight)
                .setTitle(getString(R.string.settings_operation_mode_title))
                .setSingleChoiceItems(choiceItems, ContentCatcherUtil.getPressItemIndex(App.getInstance()), new OperationModeDialogListener(App.getInstance(), choiceItems, mGuidePreference, mOperationModePreferenceOld))
                .setNegativeButton(getString(R.string.taplus_disclaimer_cancel), null)
                .show();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        LogUtils.i(TAG, "Preference[" + preference.getKey() + "] value = " + newValue);
        // Turning the master switch off persists it at once and also closes developer mode.
        // Turning it on either hands off to the activity's consent dialog, with the outcome
        // arriving later as a CtaEvent, or goes through the gesture-conflict check.
        if (preference == mEnableTaplusPreference) {
            boolean isChecked = (boolean) newValue;
            if (!isChecked) {
                setTaplusEnable(false);
                changeDevPrefStatus(false);
            } else {
                if (CtaAndPrivacyUpdateUtil.shouldShowPrivacyPage(mContext)) {
                    if (getActivity() != null && getActivity() instanceof MainSettingsActivity) {
                        ((MainSettingsActivity) getActivity()).showCtaDialog(false);
                    }
                } else {
                    handleTaplusEnable();
                }
                // Runs on every switch-on, whether or not the consent or conflict dialog later
                // lets the feature be enabled.
                Analy.setAccessNetworkEnable(mContext, true);
            }
            SettingsAnaly.trackSettingTaplusOpen(isChecked);
        } else if (preference == mEnableClipboardPreference) {
            boolean isChecked = (boolean) newValue;
            if (!isChecked) {
                setClipboardEnable(false);
            } else {
                if (!CtaAndPrivacyUpdateUtil.isCtaOpen(mContext)) {
                    if (getActivity() != null && getActivity() instanceof MainSettingsActivity) {
                        MainSettingsActivity rootActivity = (MainSettingsActivity) getActivity();
                        LogUtils.e(TAG, "main fragment clipboard show cta activity");
                        rootActivity.showCtaDialog(true);
                    }
                } else {
                    if (!CtaAndPrivacyUpdateUtil.isDouyinPrivacyEnable(mContext)) {
                        LogUtils.e(TAG, "main fragment clipboard show cta dialog");
                        showPrivacyUpdateDialog();
                    } else {
                        setClipboardEnable(true);
                    }
                }
            }
            SettingsAnaly.trackSettingClipboardOpen(isChecked);
        } else if (preference == mOperationModePreference) {
            // Entries and entry values are the same press-item strings, so newValue is the
            // displayed label itself.
            handleOperationMode((String) newValue);
        } else if (preference == mImageSaveModePreference) {
            // newValue is one of "0", "1" or "2" as set up in initImageSavePref.
            SuperImageUtils.setImageSaveMode(mContext, (String) newValue);
            SettingsAnaly.trackSettingImageSaveMode((String) newValue);
        }
        // Returning true lets the preference keep the new value even while a dialog is still
        // pending; the dialog listeners and event handlers correct it afterwards.
        return true;
    }

    private void handleTaplusEnable() {
        boolean useXiaoAi = ContentCatcherUtil.isXiaoaiCurrentInDoubleMode(mContext);
        boolean enabledInTaplus = ContentCatcherUtil.isCurrentInDoubleMode(mContext);
        boolean enable0sMode = DeviceUtils.isAboveOS3Version();
        // A conflict needs all three checks true: the Xiaoai double mode is active, this feature
        // is in double mode, and isAboveOS3Version holds. If any is false, the feature is enabled
        // straight away.
        boolean shouldShowDoubleGestureConflict = useXiaoAi && enabledInTaplus && enable0sMode;
        if (shouldShowDoubleGestureConflict) {
            showDoubleTapWithXiaoAiDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel only unchecks the switch; nothing was persisted yet, so the stored
                    // state stays off.
                    mEnableTaplusPreference.setChecked(false);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setTaplusEnable(true);
                    // Confirm enables the feature and closes the competing long-press mode so only
                    // one gesture owner remains.
                    ContentCatcherUtil.closeXiaoaiLongPressMode(mContext);
                }
            });
        } else {
            setTaplusEnable(true);
        }
    }

    private void handleOperationMode(String operationMode) {
        boolean useXiaoAi = ContentCatcherUtil.isXiaoaiCurrentInDoubleMode(mContext);
        boolean enable0sMode = DeviceUtils.isAboveOS3Version();
        // Matches against the localized double-finger title, because entry values are display
        // labels. For example, picking the entry equal to settings_double_finger_title while the
        // Xiaoai double mode is active on a qualifying OS shows the dialog.
        boolean shouldShowDoubleGestureConflict =
                mContext.getResources().getString(R.string.settings_double_finger_title).equals(operationMode)
                && useXiaoAi && enable0sMode;
        if (shouldShowDoubleGestureConflict) {
            showDoubleTapWithXiaoAiDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel resets the drop-down to the one-finger label; the chosen mode was
                    // never persisted.
                    mOperationModePreference.setValue(getResources().getString(R.string.settings_one_finger_title));
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setOperationMode(operationMode);
                    ContentCatcherUtil.closeXiaoaiLongPressMode(mContext);
                }
            });
        } else {
            setOperationMode(operationMode);
        }
    }

    private void setOperationMode(String operationMode) {
        // Persists the mode first, then switches the guide animation to match it.
        ContentCatcherUtil.setCurrentPressItem(mContext, operationMode);
        mGuidePreference.switchAnimation(operationMode, true);
    }

    private void showDoubleTapWithXiaoAiDialog(
            DialogInterface.OnClickListener cancelClickListener,
            DialogInterface.OnClickListener confirmClickListener) {
        if (mDoubleLongPressConflictDialog != null) {
            mDoubleLongPressConflictDialog.dismiss();
            mDoubleLongPressConflictDialog = null;
        }
        FragmentActivity activity = getActivity();
        // Without an activity no dialog is shown, so neither button listener runs.
        if (activity == null) {
            LogUtils.e(TAG, "getActivity() is null");
            return;
        }
        mDoubleLongPressConflictDialog = new AlertDialog.Builder(activity, R.style.AlertDialog_Theme_DayNight)
                .setTitle(R.string.gesture_conflict_title)
                .setMessage(R.string.gesture_conflict_message)
                .setNegativeButton(R.string.gesture_conflict_cancel, cancelClickListener)
                .setPositiveButton(R.string.gesture_conflict_replace, confirmClickListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (mEnableTaplusPreference != null) {
                                boolean isTaplusEnable = TaplusSettingUtils.isTaplusEnable(mContext);
                                mEnableTaplusPreference.setChecked(isTaplusEnable);
                            }
                            if (mOperationModePreference != null) {
                                mOperationModePreference.setValue(
                                        ContentCatcherUtil.getCurrentPressItem(mContext)
                                );
                            }
                        }
                    }).show();
    }

    private void showPrivacyUpdateDialog() {
        String appName = getString(R.string.application_name);
        String tips = getString(R.string.add_douyin_entity);
        // Agreeing sets both consent flags and enables both the master switch and the clipboard.
        // Refusing clears both flags and disables both, including the master switch.
        Utils.showPrivacyClipboardDialog(mContext, tips, "taplus", appName,
                Utils.getPrivacyUrl(false), new Utils.Listener() {
                    public void onAgree() {
                        CtaAndPrivacyUpdateUtil.setCtaOpen(App.getInstance(), true);
                        CtaAndPrivacyUpdateUtil.setDouyinPrivacyEnable(App.getInstance(), true);
                        setTaplusEnable(true);
                        setClipboardEnable(true);
                    }

                    public void onRefusePrivacyChange() {
                        CtaAndPrivacyUpdateUtil.setCtaOpen(App.getInstance(), false);
                        CtaAndPrivacyUpdateUtil.setDouyinPrivacyEnable(App.getInstance(), false);
                        setTaplusEnable(false);
                        setClipboardEnable(false);
                    }
                });
    }

    @Override
    protected int getPreferencesResourceId() {
        return R.xml.settings_main;
    }

    @Override
    public void OnGuidePreferenceClick(boolean isFinger) {
        changeDevPrefStatus(isFinger);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DevModeCloseEvent event) {
        if (event == null) {
            return;
        }

        // Only a close matters here; it hides the developer entry and clears its server flags.
        if (event.isClosed()) {
            changeDevPrefStatus(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CtaEvent event) {
        if (event == null) {
            return;
        }

        LogUtils.i(TAG, "onEventMainThread CtaEvent agree = " + event.isAgree());
        // Agreement enables both features. Refusal disables both and also closes developer mode,
        // mirroring a manual switch-off.
        if (event.isAgree()) {
            setTaplusEnable(true);
            setClipboardEnable(true);
            mEnableTaplusPreference.setChecked(true);
        } else {
            mEnableTaplusPreference.setChecked(false);
            setTaplusEnable(false);
            setClipboardEnable(false);
            changeDevPrefStatus(false);
        }
    }

    /**
     * Assumes the XML defines the about entry, the clipboard switch and the common-settings
     * category, since these are used without null checks below.
     */
    private void initPreferences() {
        mGuidePreference = (GuidePreference) findPreference("guide_image");
        mCommonSettingsCategory = (PreferenceCategory) findPreference("common_settings");
        mEnableTaplusPreference = (CheckBoxPreference) findPreference(ENABLE_TAPLUS_PREF);
        mEnableClipboardPreference = (CheckBoxPreference) findPreference(ENABLE_CLIPBOARD_PREF);
        mOperationModePreference = (DropDownPreference) findPreference(OPERATION_MODE_PREF);
        mAppBlacklistPreference = findPreference(APP_BLACKLIST_PREF);

        mPrivacyPolicyPreference = findPreference(PRIVACY_POLICY_PREF);
        mDevPreference = findPreference(DEVELOPER_MODE_PREF);
        mImageSaveModePreference = (DropDownPreference) findPreference("image_save_mode_pref");

        mAboutPreference = (TextPreference) findPreference(ABOUT_VERSION_PREF);
        mAboutPreference.setText(getString(R.string.settings_about_summary,
                Utilities.getVersionName(getContext(), getContext().getPackageName())));
        mAboutPreference.setOnPreferenceClickListener(this);

        // Runs before the guide listener and operation-mode setup; it only touches the image save
        // entry.
        initImageSavePref();

        if (mGuidePreference != null) {
            mGuidePreference.setOnGuidePreferenceClickListener(this);
        }

        // The same array serves as entries and values, so the stored press item is matched by its
        // label.
        CharSequence[] choiceItems = ContentCatcherUtil.getPressItems(mContext);
        if (mOperationModePreference != null) {
            mOperationModePreference.setEntries(choiceItems);
            mOperationModePreference.setEntryValues(choiceItems);
            mOperationModePreference.setValue(ContentCatcherUtil.getCurrentPressItem(mContext));
            mOperationModePreference.setOnPreferenceChangeListener(this);
        }
        if (mAppBlacklistPreference != null) {
            mAppBlacklistPreference.setOnPreferenceClickListener(this);
        }

        if (mPrivacyPolicyPreference != null) {
            mPrivacyPolicyPreference.setOnPreferenceClickListener(this);
        }
        if (mDevPreference != null) {
            mDevPreference.setOnPreferenceClickListener(this);
        }

        // On system versions 11 and below the drop-down is removed from the category and the text
        // entry with its dialog is shown instead. The drop-down field stays set, so
        // enablePrefConfig still updates it.
        if (DeviceUtils.getMiuiVersion() <= 11) { // MIUI version <= 11
            mCommonSettingsCategory.removePreference(mOperationModePreference);
            mOperationModePreferenceOld = (TextPreference) findPreference(OPERATION_MODE_PREF_OLD);
            if (mOperationModePreferenceOld != null) {
                mOperationModePreferenceOld.setText(ContentCatcherUtil.getCurrentPressItem(mContext));
                mOperationModePreferenceOld.setOnPreferenceClickListener(this);
                mOperationModePreferenceOld.setVisible(true);
            }
        }

        // The clipboard switch is hidden when the catcher service reports no clipboard support.
        if (!ContentCatcherUtil.isCatcherSupportClipboard(mContext)) {
            LogUtils.e(TAG, "catcher not support, main fragment clipboard invisible");
            mEnableClipboardPreference.setVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads stored values on each resume so changes made in other screens show up. The
        // change listeners for both switches are first attached here, not in initPreferences.
        if (mEnableTaplusPreference != null) {
            boolean isTaplusEnable = TaplusSettingUtils.isTaplusEnable(mContext);
            mEnableTaplusPreference.setChecked(isTaplusEnable);
            enablePrefConfig(isTaplusEnable);
            mEnableTaplusPreference.setOnPreferenceChangeListener(this);
        }

        if (mEnableClipboardPreference != null) {
            boolean isClipboardSettingOpen = TaplusSettingUtils.isClipboardSettingOpen(mContext);
            mEnableClipboardPreference.setChecked(isClipboardSettingOpen);
            mEnableClipboardPreference.setOnPreferenceChangeListener(this);
        }
        // Visibility of the developer and image entries is decided on each resume because both
        // depend on state that can change while the page is away.
        adjustIfShowDevPref();
        adjustIfShowImageSavePref();

        if (mGuidePreference != null) {
            // restart the guide animation whenever the page becomes visible again
            mGuidePreference.initCopyAnimation();
        }
    }

    private void initImageSavePref() {
        if (mImageSaveModePreference == null) {
            return;
        }

        // Entries map to values by position: "0" is the normal item, "1" the super item and "2"
        // both.
        String[] entries = {
                getResources().getString(R.string.popup_window_image_item_normal),
                getResources().getString(R.string.popup_window_image_item_super),
                getResources().getString(R.string.settings_image_mode_normal_and_super)};
        String[] values = {"0", "1", "2"};

        mImageSaveModePreference.setEntries(entries);
        mImageSaveModePreference.setEntryValues(values);
        mImageSaveModePreference.setValue(SuperImageUtils.getImageSaveMode(getActivity()));
        mImageSaveModePreference.setOnPreferenceChangeListener(this);
    }

    /**
     * Removes the dev entry when the master switch is off or key_dev_developer_mode_v1 is unset,
     * and adds it back otherwise.
     */
    private void adjustIfShowDevPref() {
        // Either entry missing makes this a no-op.
        if (mCommonSettingsCategory == null || mDevPreference == null) {
            return;
        }

        if (!TaplusSettingUtils.isTaplusEnable(mContext)) {
            mCommonSettingsCategory.removePreference(mDevPreference);
            return;
        }
        boolean isDevModeOpen = TaplusSettingUtils.getTaplusSetting(mContext,
                "key_dev_developer_mode_v1", false);
        if (!isDevModeOpen) {
            mCommonSettingsCategory.removePreference(mDevPreference);
        } else {
            mCommonSettingsCategory.addPreference(mDevPreference);
        }
    }

    private void adjustIfShowImageSavePref() {
        if (mCommonSettingsCategory == null || mImageSaveModePreference == null) {
            return;
        }
        // The entry is removed from the category entirely when super images are unsupported, not
        // just hidden.
        if (SuperImageUtils.isSupportSuperImage()) {
            mImageSaveModePreference.setVisible(true);
            return;
        }

        mCommonSettingsCategory.removePreference(mImageSaveModePreference);
    }

    @Override
    public void setTaplusEnable(boolean isEnable) {
        TaplusSettingUtils.setTaplusEnableStatus(mContext, isEnable);
        enablePrefConfig(isEnable);
    }

    @Override
    public void setClipboardEnable(boolean isEnable) {
        // Writes the setting and tells the catcher service, then syncs the checkbox. The privacy
        // policy entry stays enabled while either feature is on; for example, clipboard off with
        // the master switch on still leaves it enabled.
        TaplusSettingUtils.setClipboardSettings(mContext, isEnable);
        ContentCatcherUtil.setCatcherClipboardEnable(App.getInstance(), isEnable);
        mEnableClipboardPreference.setChecked(isEnable);
        mPrivacyPolicyPreference.setEnabled(isEnable || TaplusSettingUtils.isTaplusEnable(mContext));
    }

    /**
     * Dependent entries follow the master state. The privacy policy entry is the exception: it
     * also stays enabled while the clipboard setting is on.
     */
    public void enablePrefConfig(boolean enable) {
        mEnableTaplusPreference.setChecked(enable);
        mOperationModePreference.setEnabled(enable);
        if (mOperationModePreferenceOld != null) {
            mOperationModePreferenceOld.setEnabled(enable);
        }

        mAppBlacklistPreference.setEnabled(enable);
        if (mImageSaveModePreference != null) {
            mImageSaveModePreference.setEnabled(enable);
        }

        mPrivacyPolicyPreference.setEnabled(enable || TaplusSettingUtils.isClipboardSettingOpen(mContext));
    }

    /**
     * No-op when the stored flag already equals the request, so repeated calls do not re-add or
     * re-remove the entry.
     */
    private void changeDevPrefStatus(boolean enable) {
        if (mCommonSettingsCategory == null || mDevPreference == null) {
            return;
        }
        boolean isDevModeEnabled = TaplusSettingUtils.getTaplusSetting(mContext,
                "key_dev_developer_mode_v1", false);
        if (isDevModeEnabled == enable) {
            return;
        }

        TaplusSettingUtils.putTaplusSetting(mContext, "key_dev_developer_mode_v1", enable);
        if (enable) {
            mCommonSettingsCategory.addPreference(mDevPreference);
        } else {
            mCommonSettingsCategory.removePreference(mDevPreference);
            // Closing developer mode also resets its preview and staging server flags, so they are
            // not still on when the mode is reopened.
            TaplusSettingUtils.putTaplusSetting(mContext, "key_dev_server_preview_v1", false);
            TaplusSettingUtils.putTaplusSetting(mContext, "key_dev_server_staging_v1", false);
        }
    }

    /**
     * Static so it holds no reference to the fragment; it works only with the context and
     * preferences passed in.
     */
    private static class OperationModeDialogListener implements DialogInterface.OnClickListener {
        private CharSequence[] choiceItems;
        private GuidePreference guidePreference;
        private TextPreference textPreference;
        private Context context;

        public OperationModeDialogListener(Context context, CharSequence[] choiceItems, GuidePreference guidePreference,
                TextPreference textPreference) {
            this.context = context;
            this.choiceItems = choiceItems;
            this.guidePreference = guidePreference;
            this.textPreference = textPreference;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The index is bounds-checked against the items; for example, which = 1 selects the
            // second press item, persists it, switches the animation and shows it as the entry
            // text. The dialog is dismissed in every case.
            if (choiceItems != null && which < choiceItems.length) {
                String newOperationMode = (String) choiceItems[which];
                ContentCatcherUtil.setCurrentPressItem(context, newOperationMode);
                guidePreference.switchAnimation(newOperationMode, true);
                textPreference.setText(newOperationMode);
            }
            dialog.dismiss();
        }
    }
}
