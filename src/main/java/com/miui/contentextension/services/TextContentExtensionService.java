/*
 * Turns content captured from other apps into floating result views shown over the screen. Text or
 * image results reach mCallback from the content catcher or through onStartCommand, pass the
 * checks in onStartPick, and are parsed into static fields; startPickTextTask or
 * startPickTextTask's image twin then rebuild the splash and main float views on the main thread.
 * Clipboard text that arrives in an intent takes the separate startClipboardTask path. The static
 * fields hold the shared state, exposed through static getters, and sIsTaskFinished marks whether
 * a view flow is active. Home presses, foreground app changes, the keyboard appearing,
 * configuration changes and control events end an active flow through quitByDefault, and
 * cancelTask resets the state and schedules the service to stop after a minute.
 */
package com.miui.contentextension.services;

import android.app.ActivityManagerNative;
import android.app.IMiuiProcessObserver;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.miui.contentextension.App;
import com.miui.contentextension.analy.Analy;
import com.miui.contentextension.clipboard.utils.ClipboardCardUtils;
import com.miui.contentextension.clipboard.utils.ClipboardUtils;
import com.miui.contentextension.data.cms.ConfigDataManager;
import com.miui.contentextension.data.common.ContentExtensionConfig;
import com.miui.contentextension.data.http.HostConfig;
import com.miui.contentextension.data.recognition.TextRecommendationUtils;
import com.miui.contentextension.setting.TaplusWorker;
import com.miui.contentextension.setting.copy.utils.CommerceUtils;
import com.miui.contentextension.setting.cta.CtaEvent;
import com.miui.contentextension.text.floatview.TaplusMainFloatView;
import com.miui.contentextension.text.floatview.TaplusSplashFloatView;
import com.miui.contentextension.utils.AdaptUtils$AdaptO;
import com.miui.contentextension.utils.ContentCatcherUtil;
import com.miui.contentextension.utils.CtaAndPrivacyUpdateUtil;
import com.miui.contentextension.utils.DeviceConfig;
import com.miui.contentextension.utils.DeviceUtils;
import com.miui.contentextension.utils.DisposableHelper;
import com.miui.contentextension.utils.IconManager;
import com.miui.contentextension.utils.IntentUtils;
import com.miui.contentextension.utils.LocationHelper;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.MiuiPadUtils;
import com.miui.contentextension.utils.ReflectUtil;
import com.miui.contentextension.utils.SaveImageUtils;
import com.miui.contentextension.utils.TaplusSettingUtils;
import com.miui.contentextension.utils.ToastUtils;
import com.miui.contentextension.utils.Utilities;
import com.miui.privacypolicy.PrivacyManager;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import miui.contentcatcher.sdk.ClientCatcherResult;
import miui.contentcatcher.sdk.ClientToken;
import miui.contentcatcher.sdk.ContentCatcherManager;
import miui.contentcatcher.sdk.listener.IContentListenerCallback;

import miuix.os.Build;
import miuix.os.DeviceHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Implements the config listener, so onConfigLoadFinished can end a running pick when its screen
 * becomes forbidden after a reload.
 */
public class TextContentExtensionService extends Service
        implements ContentExtensionConfig.ContentExtensionConfigListener {
    private static final String TAG = "Taplus.TextContentExtensionService";

    /**
     * Guards creation of the float views in createFloatView and createSplashFloatView; it is
     * static, so every instance in the process shares it.
     */
    private static final Object sLock = new Object();
    /**
     * Set on the worker thread by initSettings when the marker file exists; while true,
     * onStartPick refuses every pick. It reads false until that check has run.
     */
    private boolean mIsTesting = false;
    private boolean mIsInit = false;
    /**
     * True while idle. It goes false when a pick or clipboard flow starts, and back to true
     * through quitByDefault, cancelTask or setIsTaskFinished. The content callback starts a new
     * pick only while it is true, and the quit paths check it so they act once.
     */
    private static boolean sIsTaskFinished = true;
    /**
     * Whether the input method is visible: seeded in onInit and updated by
     * KeyboardWatcherReceiver. A visible keyboard blocks new picks.
     */
    private static boolean sKeyboardIsShowing = false;
    private UserChangedReceiver mUserChangedReceiver;
    private HomeWatcherReceiver mHomeKeyReceiver;
    private AppStateWatcher mWatchedActivityObserver;
    private KeyboardWatcherReceiver mKeyboardReceiver;
    private TaplusMainFloatView mMainFloatView;
    private TaplusSplashFloatView mSplashFloatView;
    private boolean sIsForGuide = false;
    /**
     * Mode of the latest pick: true for text_pick results and false for image_pick.
     * initPresentationType uses it to refuse text picks on flagged screens.
     */
    private static boolean sIsTextMode = true;
    /**
     * True for an image pick whose bundle has neither an image URL nor a bitmap, on devices with
     * double-press support; onStartPick resets it before each pick.
     */
    private static boolean sIsOtherMode = false;
    /**
     * Latest result from the content catcher, shared across instances. clearResult drops it, and
     * onStartPick does nothing while it is null.
     */
    private static ClientCatcherResult mCatcherResult;

    private static Bitmap sBitmap = null;
    private static Bitmap sBackupBitmap = null;
    private static String sContent = null;
    private static String sClipboardContent = null;
    private static String sInjectorPackage;
    private static String sInjectorActivity;
    private static Point sInjectorPoint;
    private static Rect sContentRect;
    private static PointF sFirstTouchPoint;
    private static PointF sSecondTouchPoint;
    /**
     * Placement chosen by ContentExtensionConfig for the current injector. It starts as forbidden
     * and is refreshed on each pick and after each config reload.
     */
    private String sPresentationType = "forbidden";
    private static boolean sIsMainFloatViewShowing = false;
    private static boolean sIsClipboardViewShowing = false;
    private static LocationHelper sLocationHelper;

    private final ClientToken mContentToken = new ClientToken("com.miui.contentextension");
    /**
     * Receives catcher results on a binder thread, or on the worker when onStartCommand replays
     * one. When idle, the result starts a pick. During an active flow, a result carrying
     * observe_control_event is a control: code 257 quits with type back and 258 with type move,
     * both animated and with isOnlyStart set. Other results during a flow are stored but not acted
     * on.
     */
    private final IContentListenerCallback mCallback = new IContentListenerCallback.Stub() {
        @Override
        public void onContentReceived(ClientCatcherResult result) throws RemoteException {
            LogUtils.e(TAG, "onContentReceived sIsTaskFinished=" + sIsTaskFinished
                    + ", is flip:" + Build.IS_FLIP + ",isTinyScreen " + DeviceHelper.isTinyScreen(App.getInstance()));
            // Stored before the idle check because onStartPick reads this field rather than taking
            // a parameter.
            mCatcherResult = result;
            if (sIsTaskFinished) {
                TextContentExtensionService.this.onStartPick();
            } else if (result.getPropertyMap().containsKey("observe_control_event")) {
                String event = (String) result.getPropertyMap().get("observe_control_event");
                if (String.valueOf(257).equals(event)) {
                    LogUtils.d(TAG, "quitByDefault from back");
                    quitByDefault("back", true, true);
                } else if (String.valueOf(258).equals(event)) {
                    LogUtils.d(TAG, "quitByDefault from move");
                    quitByDefault("move", true, true);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        AdaptUtils$AdaptO.startForeground(this);
        super.onCreate();
        LogUtils.i(TAG, "service on create ");
        // onInit sets mIsInit. onStartCommand calls it again only when this step did not run, and
        // onDestroy and onConfigurationChanged skip their work while the flag is false.
        onInit();
    }

    /**
     * Registers every listener the service relies on, and is meant to run once per instance: the
     * receivers for user switching, keyboard height and, through startMonitor, the home key, plus
     * the process observer, the config listener, the content catcher listener and the EventBus
     * subscription. onDestroy undoes them in turn.
     */
    private void onInit() {
        mIsInit = true;

        mWatchedActivityObserver = new AppStateWatcher();
        mUserChangedReceiver = new UserChangedReceiver();
        IntentFilter userFilter = new IntentFilter(Intent.ACTION_USER_BACKGROUND);
        // A user going to the background tears down the whole process in UserChangedReceiver.
        registerReceiver(mUserChangedReceiver, userFilter, Context.RECEIVER_EXPORTED);

        mHomeKeyReceiver = new HomeWatcherReceiver();
        IntentFilter keyboardFilter = new IntentFilter(
                "miui.intent.action.INPUT_METHOD_VISIBLE_HEIGHT_CHANGED");
        mKeyboardReceiver = new KeyboardWatcherReceiver();
        // With this broadcast permission, only senders that hold the internal API permission can
        // deliver keyboard height changes.
        registerReceiver(mKeyboardReceiver, keyboardFilter,
                "miui.permission.USE_INTERNAL_GENERAL_API", null, Context.RECEIVER_EXPORTED);
        // Passes this service, which implements the config listener interface, to the config
        // singleton.
        ContentExtensionConfig.getInstance(this).init(this);
        startMonitor();
        initSettings();
        ContentExtensionConfig.scheduleJob(getApplicationContext());

        // Seeds the keyboard flag, because the receiver only hears about later height changes. The
        // height getter is reached by reflection, and any failure is logged and leaves the flag
        // unchanged.
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null && (int) ReflectUtil.callObjectMethod(inputMethodManager,
                    int.class, "getInputMethodWindowVisibleHeight", null) > 0) {
                sKeyboardIsShowing = true;
                LogUtils.i(TAG, "onInit sKeyboardIsShowing: true");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "keyBoardIsShowing", e);
        }

        // Registered after the receivers and flags above are in place; from here on, results can
        // arrive on a binder thread.
        registerContentListener();

        // EventBus throws when the same subscriber registers twice, which a repeated onInit would
        // otherwise cause.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Sets the job tag and asks for observe_control_event with value 257 before registering, so
     * that mCallback can read control events during a flow. It runs again on every non-clipboard
     * start command, repeating these steps with the same token.
     */
    private void registerContentListener() {
        mContentToken.setJobTag("text_pick");
        mContentToken.getParams().put("observe_control_event", String.valueOf(257));
        ContentCatcherManager.getInstance().registerContentListener(mContentToken, mCallback);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!mIsInit) {
            return;
        }
        if (!sIsTaskFinished) {
            LogUtils.d(TAG, "quitByDefault from onConfigurationChanged");
            quitByDefault("other", false, false);
        }
        DeviceConfig.init(this.getApplicationContext());
    }

    /**
     * Watches the home key through ACTION_CLOSE_SYSTEM_DIALOGS and foreground activity changes
     * through the process observer; both end an active flow. Each registration has its own try, so
     * a receiver failure is ignored and the observer is still registered.
     */
    private void startMonitor() {
        try {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            registerReceiver(mHomeKeyReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } catch (Exception e) {
        }
        try {
            ActivityManagerNative.getDefault().registerProcessObserver(mWatchedActivityObserver);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Undoes startMonitor. The two halves are tried separately, so a failure in one does not skip
     * the other.
     */
    private void endMonitor() {
        try {
            if (mHomeKeyReceiver != null) {
                unregisterReceiver(mHomeKeyReceiver);
            }
        } catch (Exception e) {
        }
        try {
            if (mWatchedActivityObserver != null) {
                ActivityManagerNative.getDefault().unregisterProcessObserver(mWatchedActivityObserver);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        LogUtils.i(TAG, "onStartCommand: mIsInit:" + mIsInit);
        // Guards against a start command reaching an instance whose set-up has not run.
        if (!mIsInit) {
            LogUtils.e(TAG, " onStartCommand without onCreate");
            onInit();
        }
        final String messageFromClipboard = intent.getStringExtra("clipboard_data");

        if (!TextUtils.isEmpty(messageFromClipboard)) {
            // Stored before the delayed post, so getClipboardContent already returns the new text
            // while the task waits.
            sClipboardContent = messageFromClipboard;
            TaplusWorker.getInstance().postDelayed(() -> {
                startClipboardTask(messageFromClipboard);
            }, sIsTaskFinished ? 0 : 200);
        } else {
            registerContentListener();
            ClientCatcherResult result = intent.getParcelableExtra("ClientCatcherResult");
            if (result != null) {
                TaplusWorker.getInstance().postToWorker(() -> {
                    try {
                        mCallback.onContentReceived(result);
                    } catch (RemoteException e) {
                        LogUtils.e(TAG, "onStartCommand", e);
                    }
                });
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Checks for the testing marker file on the worker thread rather than the caller's.
     */
    private void initSettings() {
        TaplusWorker.getInstance().postToWorker(new Runnable() {
            @Override
            public void run() {
                // The path is relative, so it is resolved against the process's working directory.
                File testing = new File("data/system/testing");
                mIsTesting = testing.exists();
            }
        });
    }

    /**
     * When the current user goes to the background, it stops the service, cancels the scheduled
     * config job, asks App to destroy all activities and then kills its own process.
     */
    class UserChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_USER_BACKGROUND)) {
                onDisable();
                App.getInstance().destroyAllActivity();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    /**
     * stopSelf only requests the stop; the job cancel right after it still runs in this call.
     */
    private void onDisable() {
        LogUtils.i(TAG, "onDisable");
        stopSelf();
        ContentExtensionConfig.cancelJob(this.getApplicationContext());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CtaEvent ctaEvent) {
        if (ctaEvent == null) {
            return;
        }
        LogUtils.i(TAG, "onEventMainThread ctaEvent = " + ctaEvent.isAgree());
        if (ctaEvent.isAgree()) {
            ContentExtensionConfig.getInstance(this).reloadAllConfigsIfNeed();
        }
    }

    /**
     * Static access to the config singleton, keyed to the application instance rather than to this
     * service.
     */
    public static ContentExtensionConfig getContentExtensionConfig() {
        return ContentExtensionConfig.getInstance(App.getInstance());
    }

    /**
     * After this call, onStartPick does nothing until a new result is stored.
     */
    public static void clearResult() {
        mCatcherResult = null;
    }

    /**
     * Checks whether a new pick may start and dispatches it. It returns early in PC mode, in
     * testing, with no stored result, during an active flow, with the keyboard up, on a flip
     * device's tiny screen, with the feature disabled, for control-event results, while a privacy
     * update must be shown (which it launches on the main thread) and while the privacy dialog
     * applies. Otherwise it records the injector and handles the result as text when it has
     * text_pick params, else as an image when it has image_pick params, and does nothing if it has
     * neither. In either mode, a pending privacy page is opened instead of the pick.
     */
    private void onStartPick() {
        if (MiuiPadUtils.isPcMode(this)) {
            LogUtils.i(TAG, "onPickModeStart: J18 PC mode");
            return;
        }
        if (mIsTesting || mCatcherResult == null || !sIsTaskFinished || sKeyboardIsShowing) {
            LogUtils.i(TAG, "onPickModeStart return -- isTesting:" + mIsTesting
                    + "--result:" + (mCatcherResult == null)
                    + "--isTaskFinished:" + sIsTaskFinished
                    + "--sKeyboardIsShowing：" + sKeyboardIsShowing
            );
            return;
        }
        if (Build.IS_FLIP && DeviceHelper.isTinyScreen(App.getInstance())) {
            LogUtils.i(TAG, "press operation, but is flip device，return false");
            return;
        }

        final Context context = this.getApplicationContext();
        if (!TaplusSettingUtils.isTaplusEnable(context)) {
            LogUtils.i(TAG, "onPickModeStart mEnabled = false");
            return;
        }

        // Control results are handled in mCallback during a flow; when idle they do not open a
        // pick.
        if (mCatcherResult.getPropertyMap().containsKey("observe_control_event")) {
            LogUtils.e(TAG, "contains observe_control_event return");
            return;
        }

        // Checked on every pick; when update text exists, the update notice takes the place of the
        // pick entirely.
        String updateInfo = getPrivacyUpdateInfo(this);
        if (!TextUtils.isEmpty(updateInfo)) {
            TaplusWorker.getInstance().postToMain(new Runnable() {
                @Override
                public void run() {
                    IntentUtils.startPrivacyUpdateActivity(TextContentExtensionService.this, updateInfo);
                }
            });
            return;
        }
        if (ClipboardUtils.isShowPrivacyDialog(App.getInstance())) {
            return;
        }

        parseInjectorToken(mCatcherResult);
        // Reset before branching so a value from an earlier image pick does not carry over;
        // judgeIsOtherMode may set it again.
        sIsOtherMode = false;

        // Text takes precedence when a result carries both kinds of params.
        if (mCatcherResult.getParams("text_pick") != null) {
            sIsTextMode = true;
            LogUtils.e(TAG, "callback get pick content as TEXT");
            if (CtaAndPrivacyUpdateUtil.shouldShowPrivacyPage(this)) {
                IntentUtils.startPrivacyActivity(this, "text", sInjectorPackage, sInjectorActivity);
            } else {
                Analy.trackStartEvent("text", sInjectorPackage, sInjectorActivity);
                onPickText(mCatcherResult);
            }
        } else if (mCatcherResult.getParams("image_pick") != null) {
            sIsTextMode = false;
            judgeIsOtherMode(mCatcherResult);
            if (sIsOtherMode) {
                LogUtils.e(TAG, "callback get pick content as OTHER");
            } else {
                LogUtils.e(TAG, "callback get pick content as IMAGE");
            }
            if (CtaAndPrivacyUpdateUtil.shouldShowPrivacyPage(this)) {
                IntentUtils.startPrivacyActivity(this,
                        sIsOtherMode ? "other" : "image",
                        sInjectorPackage,
                        sInjectorActivity);
            } else {
                Analy.trackStartEvent(
                        sIsOtherMode ? "other" : "image",
                        sInjectorPackage,
                        sInjectorActivity);
                onPickImage(mCatcherResult);
            }
        }
    }

    /**
     * Returns the localized update text, or an empty string when there is none or anything fails.
     * The response must contain a brace to be parsed as JSON. The text is looked up in its
     * translation object by language and country, so an English US locale reads key en_US.
     * Newlines become <br> tags, so A\nB turns into A<br>B.
     */
    private String getPrivacyUpdateInfo(Context context) {
        String result = PrivacyManager.requestPrivacyUpdate(context, "taplus", DeviceUtils.getOAID(context));
        LogUtils.e(TAG, "checkPrivacyUpdate result:" + result);
        if (!TextUtils.isEmpty(result) && result.contains("{")) {
            try {
                JSONObject object = new JSONObject(result);
                JSONObject translationJo = object.optJSONObject("translation");
                if (translationJo != null) {
                    String updateInfo = translationJo.optString(Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
                    if (!TextUtils.isEmpty(updateInfo)) {
                        return updateInfo.replaceAll("\n", "<br>");
                    }
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "checkPrivacyUpdate error", e);
            }
        }
        return "";
    }

    @SuppressWarnings("unchecked")
    public void onPickText(ClientCatcherResult result) {
        Map<String, ?> objectMap = result.getParams("text_pick");
        if (objectMap != null && objectMap.get("pick_mode") != null) {
            try {
                Object dataObj = objectMap.get("pick_mode");
                if (dataObj instanceof CharSequence) {
                    sContent = ((CharSequence) dataObj).toString();
                    // A plain text pick carries no geometry, so the empty bundle just clears the
                    // touch points and rect left from a previous pick.
                    parseTouchPointsAndViewRect(Bundle.EMPTY);
                } else if (dataObj instanceof Bundle) {
                    Bundle bundle = (Bundle) objectMap.get("pick_mode");
                    if (bundle.containsKey("viewContent")) {
                        sContent = bundle.getString("viewContent");
                        LogUtils.e(TAG, " onPickText sContent:" + sContent);
                    } else {
                        String pkgName = bundle.getString("apkName");
                        int versionCode = bundle.getInt("apkVersion", 0);
                        String[] strings = bundle.getStringArray("apkParamList");
                        LogUtils.d(TAG, " onPickModeStart  Bundle packageName:" + pkgName + " version:" + versionCode);

                        // An empty list returns before the geometry is parsed and before the empty
                        // check below, so no failure is tracked.
                        if (strings == null || strings.length == 0) return;

                        // Each entry of the form miuiCE_ plus a key names the bundle key that
                        // holds the text: miuiCE_title reads key title, since substring(7) drops
                        // the seven-character prefix. When several entries match, the last one
                        // wins.
                        for (int i = 0; i < strings.length; i++) {
                            if (strings[i] != null && strings[i].startsWith("miui") && strings[i].length() > 7 && strings[i].startsWith("miuiCE_")) {
                                String ceKey = strings[i].substring(7);
                                sContent = bundle.getCharSequence(ceKey, "").toString();
                                LogUtils.d(TAG, "cekey:" + ceKey + " sContent:" + sContent);
                            }
                        }
                    }
                    parseTouchPointsAndViewRect(bundle);
                }
            } catch (Exception e) {
                // A malformed bundle is logged and falls through to the empty check below.
                LogUtils.e(TAG, " onPickModeStart  e :" + e.getMessage());
            }

            if (TextUtils.isEmpty(sContent)) {
                LogUtils.i(TAG, "sContent isEmpty");
                Analy.trackStartFailedEvent("content_empty");
                return;
            } else {
                // Non-breaking spaces are replaced first because String.trim only strips
                // characters up to U+0020; a word wrapped in U+00A0 becomes the word wrapped in
                // spaces, and trim then removes them.
                sContent = QJtoBJ(sContent);
                sContent = sContent.trim();
                if (TextUtils.isEmpty(sContent)) {
                    Analy.trackStartFailedEvent("content_trim_empty");
                    return;
                } else if (TextUtils.equals(sContent, "图片")) {
                    Analy.trackStartFailedEvent("equals_image");
                    return;
                }
            }

            //视窗展示时，过滤非视窗场景
            if (!initPresentationType(result)) {
                LogUtils.i(TAG, "not presentation case");
                return;
            }
        } else {
            LogUtils.i(TAG, "onPickText: no pick_mode content");
            return;
        }

        // The view work runs on the main thread; the parsing above runs on whichever thread
        // delivered the result.
        TaplusWorker.getInstance().postToMain(this::startPickTextTask);

    }

    /**
     * Marks the flow active, replaces any old float views with new ones, and starts the text
     * recommendation and segmentation requests for sContent. Clearing the stored contents first
     * keeps results from a previous pick out of the new views.
     */
    private void startPickTextTask() {
        TextRecommendationUtils.clearContents();
        // Set before the views are built, so a result arriving in the meantime is not started as a
        // second pick.
        sIsTaskFinished = false;
        destroyFloatView();
        createFloatView();

        LogUtils.i(TAG, "startPickTask");
        TextRecommendationUtils.tryToGetRecommendation(this, HostConfig.getUrl(1),
                sContent);
        TextRecommendationUtils.getTextSegmentResponse(this
                .getApplicationContext(),
                sContent, true);
        ConfigDataManager.getInstance().tryToUpdateConfig();
    }

    /**
     * Shows the splash view in clipboard mode, then on the worker asks for commerce
     * recommendations when the text matches a commerce rule, and calls tryToGetNerResult
     * otherwise. A second clipboard text is dropped while the clipboard view is up;
     * sIsClipboardViewShowing is reset only in cancelTask.
     */
    private void startClipboardTask(String payloadData) {
        LogUtils.i(TAG, "startClipboardTask");
        if (sIsClipboardViewShowing) {
            LogUtils.i(TAG, "startClipboardTask, but clipboard is showing now");
            return;
        }
        CommerceUtils.getCommerceRulesIfNeed(this);
        sIsTaskFinished = false;
        sIsClipboardViewShowing = true;
        destroySplashFloatView();
        createSplashFloatView();
        TaplusWorker.getInstance().postToWorker(new Runnable() {
            @Override
            public void run() {
                if (isCommerceString(TextContentExtensionService.this, payloadData)) {
                    ClipboardCardUtils.getCommerceRecommendWithAsyncTask(
                            TextContentExtensionService.this, HostConfig.getUrl(7), payloadData);
                } else {
                    ClipboardCardUtils.tryToGetNerResult(TextContentExtensionService.this, payloadData);
                }
            }
        });
    }

    /**
     * True when any rule matches. An absent or empty rule list means no match.
     */
    private boolean isCommerceString(Context context, String text) {
        List<String> ruleList = CommerceUtils.getCommerceRulesFromCloudOrAssets(context);
        if (ruleList == null || ruleList.size() == 0) return false;
        for (String rule : ruleList) {
            if (isMatchCommerce(text, rule)) return true;
        }
        return false;
    }

    /**
     * Uses find, so a rule may match anywhere in the text: the rule \d{6} matches "code 123456
     * sent". A rule that is not a valid regex is logged and counts as no match, so the remaining
     * rules are still tried.
     */
    public boolean isMatchCommerce(String text, String rule) {
        try {
            Pattern pattern = Pattern.compile(rule);
            return pattern.matcher(text).find();
        } catch (Exception e) {
            LogUtils.e(TAG, "isMatchCommerce error:" + e.getMessage());
            return false;
        }
    }

    /**
     * Clears the rect and both touch points first, so a pick without them does not reuse the
     * previous pick's values. touch_points supplies up to two PointF entries, the first and the
     * second, and entries of any other type are skipped. view_rect is taken only when it is a
     * Rect.
     */
    private void parseTouchPointsAndViewRect(Bundle bundle) {
        sContentRect = null;
        sFirstTouchPoint = null;
        sSecondTouchPoint = null;

        if (bundle.containsKey("touch_points")) {
            Parcelable[] tps = bundle.getParcelableArray("touch_points");

            if (tps != null) {
                if (tps.length > 0 && tps[0] instanceof PointF) {
                    sFirstTouchPoint = (PointF) tps[0];
                    LogUtils.e(TAG, "2 parseTouchPointsAndViewRect: first point = " + sFirstTouchPoint);
                }
                if (tps.length > 1 && tps[1] instanceof PointF) {
                    sSecondTouchPoint = (PointF) tps[1];
                    LogUtils.e(TAG, "2 parseTouchPointsAndViewRect: second point = " + sSecondTouchPoint);
                }
            }
        }
        if (bundle.containsKey("view_rect") && bundle.getParcelable("view_rect") instanceof Rect) {
            sContentRect = (Rect) bundle.getParcelable("view_rect");
            LogUtils.e(TAG, "2 parseTouchPointsAndViewRect: view rect = " + sContentRect);
        }
    }

    // Replaces non-breaking spaces with plain spaces
    private String QJtoBJ(String source) {
        // Empty or null input is returned as it is.
        if (TextUtils.isEmpty(source)) {
            return source;
        }
        // Sized to the input, since each character maps to exactly one output character.
        StringBuilder sb = new StringBuilder(source.length());
        char[] c = source.toCharArray();
        for (int i = 0; i < source.length(); i++) {
            if (c[i] == '\u00a0') {
                sb.append(" ");
            } else {
                sb.append(c[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Sets other mode when the device supports double press and the image bundle has neither
     * imgUrl nor viewBitmap. A missing params map or bundle leaves the mode as it was, which is
     * false after onStartPick's reset.
     */
    private void judgeIsOtherMode(ClientCatcherResult result) {
        Map<String, ?> objectMap = result.getParams("image_pick");
        if (objectMap == null) {
            return;
        }
        Bundle bundle = (Bundle) objectMap.get("image_pick_mode");
        if (bundle != null && ContentCatcherUtil.isCatcherSupportDoublePress(getApplicationContext())) {
            if (!bundle.containsKey("imgUrl") && !bundle.containsKey("viewBitmap")) {
                sIsOtherMode = true;
            }
        }
    }

    /**
     * Checks that the screen allows a pick, then loads the bitmap: synchronously from imgUrl when
     * it starts with http, or from viewBitmap. Without a usable bitmap the pick is dropped and
     * tracked as image_null, unless double press is supported, in which case it continues with no
     * bitmap. It then parses the geometry and starts the image task on the main thread.
     */
    private void onPickImage(ClientCatcherResult result) {
        //视窗展示时，过滤非视窗场景
        if (!initPresentationType(result)) {
            LogUtils.i(TAG, "not presentation case");
            return;
        }
        Map<String, ?> objectMap = result.getParams("image_pick");
        if (objectMap == null) {
            Analy.trackStartFailedEvent("content_empty");
            return;
        }
        Bundle bundle = (Bundle) objectMap.get("image_pick_mode");
        if (bundle == null) {
            bundle = Bundle.EMPTY;
        }
        // imgUrl is checked before viewBitmap, so it wins when both are present.
        if (bundle.containsKey("imgUrl")) {
            String url = bundle.getString("imgUrl");
            if (TextUtils.isEmpty(url))
                return;
            if (url.startsWith("//")) {
                url = "http:" + url;
            }
            if (url.startsWith("http")) {
                // A blocking load on the calling thread, which here is a binder or worker thread
                // rather than the main thread.
                sBitmap = IconManager.loadImageSync(this.getApplicationContext(), url);
                LogUtils.i(TAG, "onPickImage: get bitmap from url");
            }
            LogUtils.d(TAG, "imgUrl:" + url);
        } else if (bundle.containsKey("viewBitmap")) {
            sBitmap = (Bitmap) bundle.getParcelable("viewBitmap");
            LogUtils.i(TAG, "onPickImage: get bitmap from viewBitmap");
        }

        if (sBitmap == null || sBitmap.isRecycled()) {
            if (!ContentCatcherUtil.isCatcherSupportDoublePress(getApplicationContext())) {
                Analy.trackStartFailedEvent("image_null");
                return;
            }
            LogUtils.i(TAG, "onPickImage: bitmap is null");
        }
        parseTouchPointsAndViewRect(bundle);
        TaplusWorker.getInstance().postToMain(this::startPickImageTask);
    }

    /**
     * Records the package and activity the content came from. Clearing sInjectorPoint lets
     * initPresentationType set it again from this result's coordinate. With no token, only the
     * package is cleared.
     */
    private void parseInjectorToken(ClientCatcherResult result) {
        if (result.getInjectorToken() != null) {
            sInjectorPackage = result.getInjectorToken().getPkgName();
            sInjectorActivity = result.getInjectorToken().getActivityName();
            LogUtils.e(TAG, "1 sInjectorActivity:" + sInjectorActivity);
            sInjectorPoint = null;
        } else {
            sInjectorPackage = null;
        }
    }

    /**
     * The same set-up as the text task, but without network requests, because the bitmap is
     * already in sBitmap.
     */
    public void startPickImageTask() {
        TextRecommendationUtils.clearContents();
        sIsTaskFinished = false;
        destroyFloatView();
        createFloatView();
        ConfigDataManager.getInstance().tryToUpdateConfig();
    }

    /**
     * Returns whether the pick may be shown here, and as a side effect sets sInjectorPoint and
     * sPresentationType. Each property read through getPropertyConfig ORs in the configured value
     * for keys set to "1" and 256 otherwise, on top of 0x100, which is also 256. A text pick is
     * refused when bit 0 of the combined flags, including ismultiscreen, is set; with no key set
     * to "1" the flags are just 256, bit 0 is clear, and the pick goes on. The user-aware config
     * then chooses the placement, and forbidden refuses the pick, tracked as user or cms
     * forbidden.
     */
    private boolean initPresentationType(ClientCatcherResult result) {
        Map propertyMap = result.getPropertyMap();
        if (propertyMap != null && propertyMap.size() > 0) {
            LogUtils.e(TAG, "initPresentationType: "
                    + getPropertyConfig(propertyMap, "ismultiscreen") + "--propertyMap:" + propertyMap);
            int presentationFlag = 0x100
                    | getPropertyConfig(propertyMap, "isfullscreen")
                    | getPropertyConfig(propertyMap, "isedittext")
                    | getPropertyConfig(propertyMap, "actionbarvisible");
            int presentationFlagForImage = presentationFlag | getPropertyConfig(propertyMap, "ismultiscreen");

            if (sIsTextMode && ((presentationFlagForImage & 1) != 0)) {
                Analy.trackStartFailedEvent("otherforbidden");
                return false;
            }

            try {
                // coordinate is x and y joined by a hyphen: 120.7-300.2 gives Point(120, 300),
                // since the casts truncate. A malformed value is logged and leaves the point as it
                // was.
                String coordinate = (String) propertyMap.get("coordinate");
                if (!TextUtils.isEmpty(coordinate)) {
                    String[] xyStrs = coordinate.split("-");
                    float x = Float.valueOf(xyStrs[0]);
                    float y = Float.valueOf(xyStrs[1]);

                    sInjectorPoint = new Point((int) x, (int) y);
                    LogUtils.e(TAG, "3 parseCoordinate: injector Point = " + sInjectorPoint);
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "propertyMap get  " + e.getMessage());
            }
        }
        // Runs even with an empty property map, using whatever injector fields are currently set.
        sPresentationType = ContentExtensionConfig.getInstance(this).getConfigWithUser(this.getApplicationContext(),
                sInjectorPackage, sInjectorActivity, sInjectorPoint);
        if ("forbidden".equals(sPresentationType)) {
            String trackType = ContentExtensionConfig.getInstance(this).isForbiddenByUser() ? "userforbidden" : "cmsforbidden";
            Analy.trackStartFailedEvent(trackType);
            return false;
        }
        return true;
    }

    /**
     * Only the exact string "1" selects the configured value; a missing key or any other value
     * gives 256.
     */
    private int getPropertyConfig(Map<String, Object> propertyMap, String key) {
        return "1".equals(propertyMap.get(key))
                ? ContentExtensionConfig.getPropertyConfig(key)
                : 256;
    }

    /**
     * A recycled bitmap is reported as null, so callers get either a drawable bitmap or null.
     */
    public static Bitmap getBitmap() {
        return (sBitmap != null && !sBitmap.isRecycled()) ? sBitmap : null;
    }

    public static void setBitmap(Bitmap bit) {
        sBitmap = bit;
    }

    public static Bitmap getBackupBitmap() {
        return (sBackupBitmap != null && !sBackupBitmap.isRecycled()) ? sBackupBitmap : null;
    }

    public static void setBackupBitmap(Bitmap bit) {
        sBackupBitmap = bit;
    }

    /**
     * The last clipboard text received by onStartCommand; cancelTask does not clear it.
     */
    public static String getClipboardContent() {
        return sClipboardContent;
    }

    /**
     * Ends the current flow and resets the shared state. It marks the flow finished, drops the
     * text and bitmap, destroys both float views and schedules the service to stop in a minute.
     * The backup bitmap is cleared only when storage permission is granted; without that
     * permission it is kept.
     */
    public void cancelTask() {
        LogUtils.e(TAG, "cancelTask");
        sIsTaskFinished = true;
        sIsMainFloatViewShowing = false;
        sIsForGuide = false;
        sContent = null;
        sBitmap = null;
        if (SaveImageUtils.hasStoragePermission(this)) {
            sBackupBitmap = null;
        }
        ToastUtils.cancel();
        destroyFloatView();
        // Must come after sIsTaskFinished is set to true above, because scheduleStopSelfJob does
        // nothing during an active flow.
        scheduleStopSelfJob();
        // Reset last, after the views are gone, so startClipboardTask accepts a new clipboard text
        // again.
        sIsClipboardViewShowing = false;
    }

    /**
     * Removes only the splash view and leaves the main view in place; it runs before a clipboard
     * splash is created.
     */
    public void destroySplashFloatView() {
        LogUtils.i(TAG, "destroy clipboard float view");
        if (mSplashFloatView != null) {
            mSplashFloatView.onDestroy();
            mSplashFloatView = null;
        }
    }

    /**
     * Destroys both views and nulls each field, so createFloatView builds fresh ones.
     */
    private void destroyFloatView() {
        LogUtils.i(TAG, "destroy float view");
        if (mSplashFloatView != null) {
            mSplashFloatView.onDestroy();
            mSplashFloatView = null;
        }
        if (mMainFloatView != null) {
            mMainFloatView.onDestroy();
            mMainFloatView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.i(TAG, "service on destroy");
        if (!mIsInit) {
            return;
        }
        try {
            EventBus.getDefault().unregister(this);
            ContentCatcherManager.getInstance().unregisterContentListener(mContentToken);
            TextRecommendationUtils.onDestroy();
            ClipboardCardUtils.onDestroy();
            unregisterReceiver(mUserChangedReceiver);
            unregisterReceiver(mKeyboardReceiver);
            endMonitor();
            DisposableHelper.getInstance().clear();
        } catch (Exception e) {
            LogUtils.e(TAG, "onDestroy", e);
        }

        stopSelfProcess();
    }

    /**
     * Builds the splash view in pick mode (third argument false) and then the main view, each only
     * if absent, under sLock. It also cancels any pending stop, so the service is not stopped
     * while the views are up.
     */
    private void createFloatView() {
        LogUtils.i(TAG, "create float view:" + mSplashFloatView);
        synchronized (sLock) {
            if (mSplashFloatView == null) {
                mSplashFloatView = new TaplusSplashFloatView(this.getApplicationContext(), this,
                        false);
                mSplashFloatView.createFloatView();
            }
            if (mMainFloatView == null) {
                mMainFloatView = new TaplusMainFloatView(this.getApplicationContext(), this);
                mMainFloatView.createFloatView();
            }
            cancelStopSelfJob();
        }
    }

    /**
     * The clipboard variant: builds only the splash view, with the third argument true, and
     * likewise cancels a pending stop.
     */
    private void createSplashFloatView() {
        LogUtils.i(TAG, "create clipboard float view:" + mSplashFloatView);
        synchronized (sLock) {
            if (mSplashFloatView == null) {
                mSplashFloatView = new TaplusSplashFloatView(this.getApplicationContext(), this,
                        true);
                mSplashFloatView.createFloatView();
            }
            cancelStopSelfJob();
        }
    }

    /**
     * Marks the main view as showing, which makes quitByDefault quit it rather than the splash
     * view. It does nothing before createFloatView has run.
     */
    public void showMainFloatView(boolean isTextMode) {
        if (mMainFloatView == null) return;
        sIsMainFloatViewShowing = true;
        mMainFloatView.showMainFloat(isTextMode);
    }

    /**
     * Tracks keyboard visibility from the height extra, where any height above zero counts as
     * visible. A keyboard appearing during a flow quits it at once, without animation.
     */
    class KeyboardWatcherReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("miui.intent.action.INPUT_METHOD_VISIBLE_HEIGHT_CHANGED".equals(intent.getAction())) {
                sKeyboardIsShowing = intent.getIntExtra("miui.intent.extra.input_method_visible_height", 0) > 0;
                LogUtils.i(TAG, "KeyboardWatcherReceiver: sKeyboardIsShowing: " + sKeyboardIsShowing);
                if (!sIsTaskFinished && sKeyboardIsShowing) {
                    LogUtils.d(TAG, "quitByDefault from keyboard watcher");
                    quitByDefault("other", false, true);
                }
            }
        }
    }

    @Override
    public void onConfigLoadFinished() {
        sPresentationType = ContentExtensionConfig.getInstance(this).getConfigWithUser(this.getApplicationContext(), sInjectorPackage, sInjectorActivity, sInjectorPoint);
        if ("forbidden".equals(sPresentationType) && !sIsTaskFinished && !sIsClipboardViewShowing) {
            LogUtils.d(TAG, "quitByDefault from config forbidden");
            quitByDefault("other", false, false);
        }
    }

    /**
     * A home-key press, which arrives as close-system-dialogs with reason homekey, quits an active
     * flow with animation; other reasons are ignored.
     */
    class HomeWatcherReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                final String reason = intent.getStringExtra("reason");
                if ("homekey".equals(reason)) {
                    if (!sIsTaskFinished) {
                        LogUtils.d(TAG, "quitByDefault from press home");
                        quitByDefault("home", true, false);
                    }
                }
            }
        }
    }

    public static boolean isTextMode() {
        return sIsTextMode;
    }

    /**
     * Requires both the flag from the last image pick and double-press support.
     */
    public static boolean isOtherMode() {
        return sIsOtherMode && ContentCatcherUtil.isCatcherSupportDoublePress(App.getInstance());
    }

    public static Point getInjectorPoint() {
        return sInjectorPoint;
    }

    /**
     * Lets other classes mark the flow finished or active directly, without the view teardown that
     * quitByDefault does.
     */
    public static void setIsTaskFinished(boolean isTaskFinished) {
        TextContentExtensionService.sIsTaskFinished = isTaskFinished;
    }

    public static String getInjectorPackage() {
        return sInjectorPackage;
    }

    public static String getInjectorActivity() {
        return sInjectorActivity;
    }

    public Rect getContentRect() {
        return sContentRect;
    }

    public PointF getFirstTouchPoint() {
        return sFirstTouchPoint;
    }

    public PointF getSecondTouchPoint() {
        return sSecondTouchPoint;
    }

    /**
     * Only foreground activity changes matter here: any such change while a flow is active, in any
     * app, quits it with animation. The other callbacks are empty.
     */
    private class AppStateWatcher extends IMiuiProcessObserver {
        public void onProcessStateChanged(int pid, int uid, int fileFlags) {
        }

        @Override
        public void onProcessStarted(int pid, int processUid, int packageUid, String packageName, String processName) {
        }

        @Override
        public void onProcessDied(int pid, int uid) {
        }

        @Override
        public void onForegroundActivitiesChanged(int pid, int uid, boolean foregrounding) {
            if (!sIsTaskFinished) {
                Log.e(TAG, "quitByDefault from app watcher");
                quitByDefault("other", true, false);
            }
        }

        @Override
        public void onForegroundServicesChanged(int pid, int uid, int serviceTypes) throws RemoteException {

        }

        public void onImportanceChanged(int pid, int uid, int importance) {

        }
    }

    /**
     * Posts the stop runnable to run after 60 s (1000 * 60 ms); it is skipped during an active
     * flow.
     */
    private void scheduleStopSelfJob() {
        if (!sIsTaskFinished) {
            return;
        }
        LogUtils.i(TAG, "scheduleStopSelf");
        TaplusWorker.getInstance().postDelayed(message, 1000 * 60);
    }

    /**
     * Removes the pending stop runnable and also any message with what 1 from App's handler.
     */
    private void cancelStopSelfJob() {
        LogUtils.i(TAG, "cancelStopSelf");
        TaplusWorker.getInstance().removeCallbacks(message);
        if (App.getHandler().hasMessages(1)) {
            LogUtils.i(TAG, "removeMessages");
            App.getHandler().removeMessages(1);
        }
    }

    /**
     * A single instance, so removeCallbacks in cancelStopSelfJob matches what scheduleStopSelfJob
     * posted.
     */
    private final Runnable message = this::stopSelf;

    /**
     * After destroy, kills the process only when another app's activity is on top. When this app's
     * own activity is on top, or the top is unknown, the process is left alive.
     */
    private void stopSelfProcess() {
        ComponentName top = Utilities.getTopActivity(this);
        LogUtils.i(TAG, "stopSelfProcess " + top);
        if (top != null && !"com.miui.contentextension".equals(top.getPackageName())) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Ends an active flow once. The finished flag is set on the calling thread, so later quit
     * calls return at once, and the view work is posted to the main thread. There, the main view
     * is quit whenever it is showing, and the splash view otherwise. type goes to the view's quit
     * tracking, and useAnim chooses an animated hide over an immediate cancelTask.
     */
    public void quitByDefault(final String type, final boolean useAnim, final boolean isOnlyStart) {
        LogUtils.d(TAG, "quitByDefault() called with: quitWay = [" + type + "], useAnimation = [" + useAnim + "], isOnlyStart = [" + isOnlyStart + "]");
        if (sIsTaskFinished) {
            return;
        }
        sIsTaskFinished = true;

        TaplusWorker.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                if (isOnlyStart && !sIsMainFloatViewShowing) {
                    LogUtils.e(TAG, "quitSplashFloatView by quitByDefault 1");
                    quitSplashFloatView(type, useAnim);
                } else if (sIsMainFloatViewShowing) {
                    quitMainFloatView(type, useAnim);
                } else {
                    LogUtils.e(TAG, "quitSplashFloatView by quitByDefault 2");
                    quitSplashFloatView(type, useAnim);
                }
            }
        });
    }

    /**
     * With animation, only the splash view is hidden here; without it, cancelTask tears everything
     * down. When the view is already gone nothing happens, although the flow is already marked
     * finished.
     */
    private void quitSplashFloatView(String type, boolean useAnim) {
        if (mSplashFloatView != null) {
            mSplashFloatView.trackQuitByDefault(type);
            if (useAnim) {
                LogUtils.e(TAG, "quitSplashFloatView -> hideSplashFloatView");
                mSplashFloatView.hideSplashFloatView(true);
            } else {
                LogUtils.e(TAG, "service cancel task from quitSplashFloatView");
                cancelTask();
            }
        }
    }

    /**
     * The same pattern for the main view: an animated hide, or cancelTask without animation, and
     * nothing when the view is absent.
     */
    private void quitMainFloatView(String type, boolean useAnim) {
        if (mMainFloatView != null) {
            mMainFloatView.trackQuitByDefault(type);
            if (useAnim) {
                LogUtils.d(TAG, "quitMainFloatView -> hideMainFloatView");
                mMainFloatView.hideMainFloatView();
            } else {
                LogUtils.e(TAG, "service cancel task from quitMainFloatView");
                cancelTask();
            }
        }
    }

    /**
     * Starts location updates for the categories that use the user's place; one helper a process.
     */
    public static void registerLocationListener(Context context) {
        if (sLocationHelper == null) {
            sLocationHelper = new LocationHelper(context.getApplicationContext());
        }
        // Called on every registration, including when the helper already exists.
        sLocationHelper.registerLocationListener();
    }

    /**
     * The display style chosen in the settings: true shows results folded. The caller stores the
     * setting; the current float views have no folded style to switch, so there is nothing to keep.
     */
    public static void setShrinkResult(boolean shrink) {
    }
}
