/*
 * Pad settings screen that wires a clipboard switch, a privacy-policy entry, a developer-mode
 * entry and a guide preference, all inflated from R.xml.settings_pad. Turning the switch on passes
 * through CTA and clipboard-privacy checks before setTaplusEnable stores the setting and passes it
 * to the content catcher. Turning it off stores it at once. The developer entry is added or
 * removed to match the stored "key_dev_developer_mode_v1" flag, which the guide preference's tap
 * gesture sets and which DevModeCloseEvent or a refused CtaEvent clears. The fragment is on the
 * default EventBus from onCreate to onDestroy, and those events are delivered on the main thread.
 */
package com.miui.contentextension.setting.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.miui.contentextension.App;
import com.miui.contentextension.R;
import com.miui.contentextension.analy.Analy;
import com.miui.contentextension.analy.SettingsAnaly;
import com.miui.contentextension.setting.DevModeCloseEvent;
import com.miui.contentextension.setting.activity.DevModeActivity;
import com.miui.contentextension.setting.activity.MainSettingsActivity;
import com.miui.contentextension.setting.activity.PrivacyPolicyActivity;
import com.miui.contentextension.setting.cta.CtaEvent;
import com.miui.contentextension.setting.preference.PadGuidePreference;
import com.miui.contentextension.utils.ContentCatcherUtil;
import com.miui.contentextension.utils.CtaAndPrivacyUpdateUtil;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.TaplusSettingUtils;
import com.miui.contentextension.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PadSettingsFragment extends SettingsBaseFragment implements
        Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener,
        PadGuidePreference.OnGuidePreferenceClickListener {

    private static final String TAG = "Taplus.PadSettingsFragment";
    /**
     * Set in onAttach and passed to every settings helper, so the helpers assume the fragment is
     * attached.
     */
    private Context mContext;
    private PreferenceCategory mCommonSettingsCategory;
    private CheckBoxPreference mEnableClipboardPreference;
    private Preference mPrivacyPolicyPreference;
    private Preference mDevPreference;
    private PadGuidePreference mGuidePreference;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus throws if the same subscriber registers twice, so registration is guarded.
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
        EventBus.getDefault().unregister(this);
    }

    private void initPreferences() {
        // Each lookup returns null if its key is absent from settings_pad; only the guide, privacy
        // and developer entries are null-checked before listeners are attached.
        mGuidePreference = (PadGuidePreference) findPreference("guide_image");
        mCommonSettingsCategory = (PreferenceCategory) findPreference("common_settings");
        mEnableClipboardPreference = (CheckBoxPreference) findPreference("enable_clipboard_pref");
        mPrivacyPolicyPreference = findPreference("privacy_policy_pref");
        mDevPreference = findPreference("developer_mode_pref");
        if (mGuidePreference != null) {
            mGuidePreference.setOnGuidePreferenceClickListener(this);
        }
        if (mPrivacyPolicyPreference != null) {
            mPrivacyPolicyPreference.setOnPreferenceClickListener(this);
        }
        if (mDevPreference != null) {
            mDevPreference.setOnPreferenceClickListener(this);
        }

        // Without catcher clipboard support both the switch and the privacy entry are hidden;
        // these calls expect both keys to be present in the XML.
        if (!ContentCatcherUtil.isCatcherSupportClipboard(mContext)) {
            LogUtils.e(TAG, "catcher not support, pad fragment clipboard invisible");
            mEnableClipboardPreference.setVisible(false);
            mPrivacyPolicyPreference.setVisible(false);
        }
    }

    @Override
    protected int getPreferencesResourceId() {
        return R.xml.settings_pad;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-read on every resume, so the switch and the privacy entry's enabled state follow
        // changes made outside this screen.
        if (mEnableClipboardPreference != null) {
            boolean isOpen = TaplusSettingUtils.isClipboardSettingOpen(mContext);
            mEnableClipboardPreference.setChecked(isOpen);
            enablePrefConfig(isOpen);
            mEnableClipboardPreference.setOnPreferenceChangeListener(this);
        }
        adjustIfShowDevPref();
    }

    /**
     * This removes the developer entry when it should be hidden and adds it back when the stored
     * flag is set. Removing an absent entry or adding a present one does nothing.
     */
    private void adjustIfShowDevPref() {
        if (mCommonSettingsCategory != null && mDevPreference != null) {
            // While Taplus is disabled the developer entry is removed whatever the stored flag
            // says.
            if (!TaplusSettingUtils.isTaplusEnable(mContext)) {
                mCommonSettingsCategory.removePreference(mDevPreference);
                return;
            }
            boolean showDev = TaplusSettingUtils.getTaplusSetting(mContext, "key_dev_developer_mode_v1", false);
            if (!showDev) {
                mCommonSettingsCategory.removePreference(mDevPreference);
            } else {
                mCommonSettingsCategory.addPreference(mDevPreference);
            }
        }
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        LogUtils.i(TAG, "Preference: " + preference.getKey());
        Intent intent = null;
        // Launched through the host activity with request code 101, so the result goes to that
        // activity and not to this fragment; returns before the shared start below.
        if (preference == mPrivacyPolicyPreference) {
            intent = new Intent(mContext, PrivacyPolicyActivity.class);
            intent.putExtra("action_bar_title",  "privacy_policy");
            if (getActivity() != null) {
                getActivity().startActivityForResult(intent, 101);
            }
            return true;
        } else if (preference == mDevPreference) {
            intent = new Intent(mContext, DevModeActivity.class);
            intent.putExtra("action_bar_title", "dev_mode");
        }
        // Clicks on other preferences leave intent null and are only logged and consumed.
        if (intent != null) {
            startActivity(intent);
        }
        return true;
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        LogUtils.i(TAG, "Preference[" + preference.getKey() + "] value = " + newValue);
        if (preference == mEnableClipboardPreference) {
            final boolean newValueBoolean = (Boolean) newValue;
            // Switching off needs no consent, so the setting is cleared at once.
            if (!newValueBoolean) {
                setTaplusEnable(false, /*showToast*/false);
            } else {
                boolean isCtaOpen = CtaAndPrivacyUpdateUtil.isCtaOpen(mContext);
                // Without CTA consent only a MainSettingsActivity host is asked to show its CTA
                // dialog; the switch is settled later by the CtaEvent handler.
                if (!isCtaOpen) {
                    if (getActivity() != null && getActivity() instanceof MainSettingsActivity) {
                        MainSettingsActivity activity =(MainSettingsActivity) getActivity();
                        LogUtils.e(TAG, "main fragment clipboard show cta activity");
                        activity.showCtaDialog(true);
                    }
                } else {
                    boolean isPrivacyAgree = CtaAndPrivacyUpdateUtil.isClipboardPrivacyAgree(mContext);
                    // CTA accepted but clipboard privacy not yet agreed: the dialog's callbacks
                    // enable or disable the feature.
                    if (!isPrivacyAgree) {
                        LogUtils.e(TAG, "main fragment clipboard show cta dialog");
                        showPrivacyUpdateDialog();
                    } else {
                        setTaplusEnable(true, false);
                    }
                }
                // Runs on every attempt to switch on, even while a dialog is still pending.
                Analy.setAccessNetworkEnable(mContext, true);
            }
            SettingsAnaly.trackSettingClipboardOpen(newValueBoolean);
        }
        // Returning true lets the checkbox take the new value at once; setTaplusEnable later sets
        // it to the real outcome.
        return true;
    }

    /**
     * Refusing disables the clipboard setting. Agreeing records consent on the App instance and
     * then enables it.
     */
    private void showPrivacyUpdateDialog() {
        Utils.showPrivacyClipboardDialog(
                mContext,
                getString(R.string.update_privacy),
                "taplus",
                getString(R.string.application_name),
                Utils.getPrivacyUrl(false),
                new Utils.Listener() {
                    @Override
                    public void onRefusePrivacyChange() {
                        setTaplusEnable(false,/*showToast*/false);
                    }

                    @Override
                    public void onAgree() {
                        CtaAndPrivacyUpdateUtil.setClipboardPrivacyAgree(App.getInstance());
                        setTaplusEnable(true, false);
                    }
                });
    }

    @Override
    public void OnGuidePreferenceClick(boolean isOpen) {
        changeDevPrefStatus(isOpen);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DevModeCloseEvent event) {
        if (event == null) {
            return;
        }

        // Only a close event changes anything; other values are ignored.
        if (event.isClosed()) {
            changeDevPrefStatus(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CtaEvent event) {
        if (event != null) {
            LogUtils.i(TAG, "onEventMainThread CtaEvent agree = " + event.isAgree());
            if (event.isAgree()) {
                mEnableClipboardPreference.setChecked(true);
                setTaplusEnable(true, /*showToast*/false);
            } else {
                mEnableClipboardPreference.setChecked(false);
                setTaplusEnable(false, /*showToast*/false);
                changeDevPrefStatus(false);
            }
        }
    }

    /**
     * Order: persist the setting, pass it to the catcher, then sync the switch and privacy entry
     * through enablePrefConfig.
     */
    public void setTaplusEnable(boolean enabled, boolean showToast) {
        // Only the clipboard switch is changed here
        TaplusSettingUtils.setClipboardSettings(mContext, enabled);
        ContentCatcherUtil.setCatcherClipboardEnable(App.getInstance(), enabled);
        enablePrefConfig(enabled);
    }

    /**
     * Keeps the privacy entry usable only while the clipboard feature is on; both preferences must
     * exist.
     */
    public void enablePrefConfig(boolean enabled) {
        mEnableClipboardPreference.setChecked(enabled);
        mPrivacyPolicyPreference.setEnabled(enabled);
    }

    /**
     *  function: enable user to switch to developer mode
     * */
    private void changeDevPrefStatus(boolean isOpen) {
        // A request that matches the stored flag returns early, so repeated taps or events never
        // re-add the entry or rewrite settings. Closing also resets the server preview and staging
        // flags.
        if (mCommonSettingsCategory != null && mDevPreference != null) {
            boolean lastState = TaplusSettingUtils.getTaplusSetting(
                    mContext, "key_dev_developer_mode_v1", false);
            if (lastState == isOpen) {
                return;
            }
            TaplusSettingUtils.putTaplusSetting(mContext, "key_dev_developer_mode_v1", isOpen);
            if (isOpen) {
                mCommonSettingsCategory.addPreference(mDevPreference);
            } else {
                mCommonSettingsCategory.removePreference(mDevPreference);
                TaplusSettingUtils.putTaplusSetting(mContext, "key_dev_server_preview_v1", false);
                TaplusSettingUtils.putTaplusSetting(mContext, "key_dev_server_staging_v1", false);
            }
        }
    }
}
