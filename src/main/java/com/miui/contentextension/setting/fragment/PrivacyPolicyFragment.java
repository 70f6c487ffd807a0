/*
 * Shows the privacy settings screen. It opens the policy and third-party pages in a browser, opens
 * the permission page on releases up to API 29, and lets the user revoke consent. Revoking must
 * pass a connectivity check and a dialog whose confirm button stays disabled through a ten-second
 * countdown. Confirming runs PrivacyRevokeTask on the thread pool, which calls
 * PrivacyManager.privacyRevoke; on success it wipes stored preferences and finishes the activity,
 * otherwise it shows an error dialog. The dialogs and the timer are kept in fields so onPause and
 * onDestroy can cancel or dismiss them.
 */
package com.miui.contentextension.setting.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;

import androidx.preference.Preference;

import com.miui.contentextension.R;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.setting.activity.PrivacyPermissionActivity;
import com.miui.contentextension.utils.CtaAndPrivacyUpdateUtil;
import com.miui.contentextension.utils.DeviceUtils;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.Network;
import com.miui.contentextension.utils.PreferenceUtil;
import com.miui.contentextension.utils.Utils;
import com.miui.privacypolicy.PrivacyManager;

import java.lang.ref.WeakReference;

import miuix.appcompat.app.AlertDialog;

public class PrivacyPolicyFragment extends SettingsBaseFragment implements Preference.OnPreferenceClickListener {
    private final static String TAG = "Taplus.PrivacyPolicyFragment";

    private Preference mCheckPrivacyPolicy;
    private Preference mCheckPrivacyPermission;
    private Preference mRevokePrivacyPolicy;
    private Preference mRevokePrivacyPolicyCategory;
    private Preference mThirdPartyDesc;
    /**
     * Set in onAttach and read by initPreference, click handling and the dialogs; it keeps its
     * value after detach, so callbacks test isSafeToUseContext rather than this field.
     */
    private Context mContext;
    private AlertDialog mRevokeDialog;
    /**
     * Non-null only while a revoke countdown runs; the dialog's dismiss listener and onPause both
     * cancel and clear it, so no later tick touches the button of a closed dialog.
     */
    private CountDownTimer mCountdownTimer;
    private AlertDialog mNoNetDialog;
    private AlertDialog mRevokeFailedDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreatePreferences, so mContext is already set when initPreference
        // uses it for the CTA checks.
        mContext = context;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The base call inflates the XML named by getPreferencesResourceId; without it every
        // findPreference lookup in initPreference would return null.
        super.onCreatePreferences(savedInstanceState, rootKey);
        initPreference();
    }

    /**
     * Each lookup is null-checked, so a layout that lacks a key leaves that entry without a
     * listener instead of failing.
     */
    private void initPreference() {
        mCheckPrivacyPolicy = findPreference("key_check_privacy_policy");
        if (mCheckPrivacyPolicy != null) {
            mCheckPrivacyPolicy.setOnPreferenceClickListener(this);
        }
        mThirdPartyDesc = findPreference("key_third_party_desc");
        if (mThirdPartyDesc != null) {
            mThirdPartyDesc.setOnPreferenceClickListener(this);
        }
        mCheckPrivacyPermission = findPreference("key_check_privacy_permission");
        if (mCheckPrivacyPermission != null) {
            mCheckPrivacyPermission.setOnPreferenceClickListener(this);
            // 在Android11及以上设备上隐藏查看“隐私权限”入口
            if (Build.VERSION.SDK_INT > 29) {
                mCheckPrivacyPermission.setVisible(false);
                if (mCheckPrivacyPermission.getParent() != null) {
                    // The enclosing group is hidden too, so no empty category header is left on
                    // screen.
                    mCheckPrivacyPermission.getParent().setVisible(false);
                }
            }
        }
        mRevokePrivacyPolicy = findPreference("key_revoke_privacy_policy");
        if (mRevokePrivacyPolicy != null) {
            mRevokePrivacyPolicy.setOnPreferenceClickListener(this);
        }
        // The revoke category is made visible only here, when either CtaAndPrivacyUpdateUtil check
        // passes; otherwise it keeps the visibility set in the XML.
        if (CtaAndPrivacyUpdateUtil.isCtaOpen(mContext) || CtaAndPrivacyUpdateUtil.isDouyinPrivacyEnable(mContext)) {
            mRevokePrivacyPolicyCategory = findPreference("key_revoke_privacy_policy_category");
            if (mRevokePrivacyPolicyCategory != null) {
                mRevokePrivacyPolicyCategory.setVisible(true);
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Preferences are matched by identity against the cached fields; true is returned for
        // every click, including one that matches none of them.
        if (preference == mCheckPrivacyPolicy) {
            // These two branches differ only in the boolean passed to Utils.getPrivacyUrl.
            startWebPage(Utils.getPrivacyUrl(false));
        } else if (preference == mThirdPartyDesc) {
            startWebPage(Utils.getPrivacyUrl(true));
        } else if (preference == mCheckPrivacyPermission) {
            Intent intent = new Intent(mContext, PrivacyPermissionActivity.class);
            intent.putExtra("action_bar_title", "privacy_permission");
            mContext.startActivity(intent);
        } else if (preference == mRevokePrivacyPolicy) {
            // Connectivity is checked here and again when the revoke is confirmed, because the
            // network can drop during the ten-second wait.
            if (!Network.isNetWorkConnected(mContext)) {
                showNoNetDialog(mContext);
            } else {
                // The application name fills all three placeholders of the dialog message;
                // "taplus" is the policy name later sent to PrivacyManager and compared in
                // onPostExecute.
                showRevokeDialog(mContext, getResources().getString(R.string.application_name),
                        "taplus");
            }
        }
        return true;
    }

    private void startWebPage(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void showNoNetDialog(Context context) {
        // Each call builds a new dialog and overwrites mNoNetDialog, so onDestroy dismisses only
        // the most recent one.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog_Theme_DayNight);
        builder.setTitle(R.string.network_disable_dialog_title)
                .setMessage(R.string.network_disable_dialog_content_cn)
                .setPositiveButton(R.string.network_disable_dialog_btn_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissal is skipped once the fragment is no longer added or has no
                        // context.
                        if (isSafeToUseContext()) {
                            dialog.dismiss();
                        }
                    }
                });
        mNoNetDialog = builder.create();
        mNoNetDialog.show();

    }


    private void showRevokeDialog(Context context, String appName, String policeName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.privacy_revoke_dialog_title_cn)
                .setMessage(context.getResources().getString(
                        R.string.privacy_revoke_dialog_content_cn, appName, appName, appName))
                .setPositiveButton(R.string.cancel, null)
                .setNegativeButton(R.string.privacy_revoke_dialog_positive_text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (isSafeToUseContext()) {
                                    dialog.dismiss();
                                    if (!Network.isNetWorkConnected(mContext)) {
                                        showNoNetDialog(mContext);
                                    } else {
                                        handleRevoke(policeName);
                                    }
                                }
                            }
                        })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Any dismissal, by cancel, by confirm or from onPause, stops the
                        // countdown so onTick and onFinish no longer run for this dialog.
                        if (mCountdownTimer != null) {
                            mCountdownTimer.cancel();
                            mCountdownTimer = null;
                        }
                    }
                });
        mRevokeDialog = builder.create();
        mRevokeDialog.show();

        // The revoke button starts disabled and is captured for the timer callbacks, which change
        // its text and enabled state.
        final Button btn = mRevokeDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btn.setEnabled(false);
        // Counts 10 000 ms in 1 000 ms steps: onTick updates the label each second, and onFinish
        // re-enables the button.
        mCountdownTimer = new CountDownTimer(10 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (isSafeToUseContext()) {
                    btn.post(() -> {
                        final int SECOND = 1000;
                        // Adding 1 rounds the label up: 9 500 ms left gives 9 + 1 = 10, and 400 ms
                        // left gives 0 + 1 = 1, so 0 is never shown while counting.
                        int seconds = (int) (millisUntilFinished / SECOND) + 1;
                        btn.setText(getResources().getString(
                                R.string.privacy_revoke_dialog_positive_text_numbers, seconds));
                        // The plural form is chosen by seconds, so a screen reader hears a count
                        // that matches its noun.
                        btn.setContentDescription(getResources().getQuantityString(
                                R.plurals.privacy_revoke_dialog_positive_text_numbers_description,
                                seconds, seconds));
                    });
                }
            }

            @Override
            public void onFinish() {
                if (isSafeToUseContext()) {
                    // This is the only place the revoke button becomes usable, after the full
                    // countdown has run.
                    btn.setEnabled(true);
                    String btnText = getResources().getString(R.string.privacy_revoke_dialog_positive_text);
                    btn.setText(btnText);
                    btn.setContentDescription(btnText);
                    // 定时结束后唤醒无障碍服务去读取“注销”
                    if (btn.isAccessibilityFocused()) {
                        btn.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                    }
                }
            }
        }.start();

    }

    /**
     * The button and timer callbacks use this guard so they do nothing after the fragment has
     * detached.
     */
    public boolean isSafeToUseContext() {
        return isAdded() && getContext() != null;
    }

    /**
     * THREAD_POOL_EXECUTOR lets the revoke run in parallel instead of waiting behind other
     * AsyncTasks on the default serial executor.
     */
    private void handleRevoke(String policeName) {
        new PrivacyRevokeTask(policeName, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showRevokeFailedDialog(Context context) {
        // The context is null when the fragment has detached before the task finishes; in that
        // case only an error is logged.
        if (context == null) {
            LogUtils.e(TAG, "revoke failed because fragment detach");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog_Theme_DayNight);
        builder.setTitle(R.string.privacy_revoke_failed_dialog_title)
                .setMessage(R.string.privacy_revoke_failed_dialog_content)
                .setPositiveButton(R.string.network_disable_dialog_btn_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isSafeToUseContext()) {
                            dialog.dismiss();
                        }
                    }
                });
        mRevokeFailedDialog = builder.create();
        mRevokeFailedDialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling here and dismissing the dialog means that, on return to the screen, the user
        // must reopen the revoke dialog and wait out the full countdown again.
        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
            mCountdownTimer = null;
        }
        dismissRevokeDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any of the three dialogs still showing; dissmissDialog skips null and already
        // hidden ones.
        dismissRevokeDialog();
        dissmissDialog(mNoNetDialog);
        dissmissDialog(mRevokeFailedDialog);
    }

    private void dismissRevokeDialog() {
        dissmissDialog(mRevokeDialog);
    }

    private void dissmissDialog(AlertDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected int getPreferencesResourceId() {
        return R.xml.settings_privacy_policy;
    }

    /**
     * The class is static and holds the fragment only through a WeakReference, so the pending task
     * does not keep the fragment alive; every access goes through get() and handles a cleared
     * reference.
     */
    private static class PrivacyRevokeTask extends AsyncTask<Void, Void, Integer> {
        private final WeakReference<PrivacyPolicyFragment> mWeakContextReference;
        private final String policeName;

        public PrivacyRevokeTask(String policeName, PrivacyPolicyFragment fragment) {
            this.mWeakContextReference = new WeakReference<>(fragment);
            this.policeName = policeName;
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            final PrivacyPolicyFragment fragment = mWeakContextReference.get();
            // Returns null without calling PrivacyManager if the fragment is gone or the task was
            // cancelled.
            if (fragment != null && !isCancelled()) {
                // Runs off the main thread and passes the fragment's context, the policy name and
                // the OAID from DeviceUtils.
                return PrivacyManager.privacyRevoke(fragment.getContext(), policeName,
                        DeviceUtils.getOAID(fragment.getContext()));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer resCode) {
            LogUtils.e("Taplus.PrivacyRevokeTask", "revoke result code:" + resCode);
            final PrivacyPolicyFragment fragment = mWeakContextReference.get();
            if (fragment == null) {
                return;
            }
            // A code of 1 counts as success; any other code leads to the failure dialog.
            if (resCode == 1) {
                // 注销成功，清除数据并关闭设置界面
                if ("taplus".equals(policeName)) {
                    fragment.mRevokePrivacyPolicyCategory.setVisible(false);
                    if (fragment.getActivity() != null) {
                        // Clears the app's own store through PreferenceUtil and the default shared
                        // preferences, drops the service's cached result, then finishes with
                        // result code 102 for the caller.
                        PreferenceUtil.clearData(fragment.getActivity());
                        PreferenceManager.getDefaultSharedPreferences(fragment.getActivity())
                                .edit().clear().apply();
                        TextContentExtensionService.clearResult();
                        fragment.getActivity().setResult(102);
                        fragment.getActivity().finish();
                    }
                }
            } else {
                // 注销失败，弹框提示
                fragment.showRevokeFailedDialog(fragment.getContext());
            }
        }
    }
}
