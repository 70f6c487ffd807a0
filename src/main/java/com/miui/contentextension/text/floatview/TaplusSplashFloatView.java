/*
 * Shows a narrow overlay window at the right edge that slides in a loading card, then swaps it for
 * a text/image recognition card, or for an edit card in clipboard mode, and then adds
 * recommendation, named-entity and remote-device cards as their asynchronous callbacks arrive.
 * Callbacks from RecommendationMonitor and ClipboardMonitor only store data and set ready flags.
 * They draw cards once the view stub is inflated, and the end of the loading slide-in checks the
 * same flags, so cards appear whichever side finishes last. Each started ViewPropertyAnimator is
 * recorded so hideSplashFloatView can cancel it, slide the whole view out and optionally cancel
 * the service task. Touches let the user drag the window vertically, while outside touches, the
 * back key or a quit event from another float view dismiss it. createFloatView must run first, and
 * onDestroy undoes its registrations and service binding.
 */
package com.miui.contentextension.text.floatview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import com.miui.contentextension.App;
import com.miui.contentextension.R;
import com.miui.contentextension.analy.Analy;
import com.miui.contentextension.analy.ClipboardAnaly;
import com.miui.contentextension.analy.RecommendAnaly;
import com.miui.contentextension.clipboard.ClipboardMonitor;
import com.miui.contentextension.clipboard.EditActivity;
import com.miui.contentextension.clipboard.MiContinuityService;
import com.miui.contentextension.clipboard.model.DeviceInfo;
import com.miui.contentextension.clipboard.utils.ClipboardCardUtils;
import com.miui.contentextension.clipboard.utils.ClipboardUtils;
import com.miui.contentextension.data.recognition.Entity;
import com.miui.contentextension.data.recognition.TextRecommendationInfo;
import com.miui.contentextension.data.recognition.TextRecommendationUtils;
import com.miui.contentextension.data.recognition.WordBean;
import com.miui.contentextension.data.recognition.network.ComposeTransformer;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.text.RecommendationMonitor;
import com.miui.contentextension.text.TaplusQuitFloatViewEvent;
import com.miui.contentextension.text.cardview.TaplusClipboardShrinkCard;
import com.miui.contentextension.text.cardview.TaplusLoadingCard;
import com.miui.contentextension.text.cardview.TaplusRecognitionShrinkCard;
import com.miui.contentextension.text.cardview.TaplusRecommendShrinkCard;
import com.miui.contentextension.utils.AccessibilityUtils;
import com.miui.contentextension.utils.AiWindowUtilsKt;
import com.miui.contentextension.utils.AppsUtils;
import com.miui.contentextension.utils.ContentCatcherUtil;
import com.miui.contentextension.utils.ContentExtentionOcrUtils;
import com.miui.contentextension.utils.DeviceConfig;
import com.miui.contentextension.utils.FloatViewAnimUtil;
import com.miui.contentextension.utils.FolmeUtil;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.MiLinkUtil;
import com.miui.contentextension.utils.SystemBarUtil;
import com.miui.contentextension.view.SessionRelativeLayout;
import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.ClientChannelOptions;
import com.xiaomi.mirror.synergy.RemoteBroadcastManager;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import miui.os.Build;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One instance registers itself as the segment/detail listener, as the NER/device/copy-recommend
 * listener and as the root layout's event listener, so all data and input for one splash session
 * funnel into the fields below.
 */
public class TaplusSplashFloatView extends BaseFloatView implements RecommendationMonitor.OnSegmentReadyListener, RecommendationMonitor.OnDetailReadyListener, SessionRelativeLayout.IEventListener, ClipboardMonitor.OnNerReadyListener, ClipboardMonitor.OnDeviceReadyListener, ClipboardMonitor.OnCopyRecommendReadyListener {
    private static final String TAG = "Taplus.SplashFloatView";

    /**
     * Cards built from the first three entries of mRecommends, index-aligned with that list;
     * showRecommendCards and showOtherRecommends rely on index 0..2 of both lists matching.
     */
    private List<TaplusRecommendShrinkCard> mRecommendCards = new ArrayList<>();

    /**
     * Every animator started during the reveal sequences is appended here so hideSplashFloatView
     * can cancel them mid-flight. View.animate() returns the same animator object for a view, so
     * the list can hold the same entry several times.
     */
    private List<ViewPropertyAnimator> mPeddingAnimator = new ArrayList<>();

    /**
     * Placeholder card with a progress bar; it slides in first and its progress bar fade is the
     * first step of every later reveal sequence.
     */
    private TaplusLoadingCard mLoadingCard;
    private TaplusRecognitionShrinkCard mRecognitionCard;//识别icon button
    private TaplusRecognitionShrinkCard mRecognitionCard2;//识别icon button
    private TaplusClipboardShrinkCard mClipboardCard;//编辑卡片

    /**
     * True when the filtered recommendation list is non-empty; it gates drawing recommendation
     * cards and is reported as has_recommend in recognition analytics.
     */
    private boolean mHasRecommendCard = false;
    /**
     * Starts true and is cleared only by showRecommendCards and showNerRecommendCards;
     * trackQuitByDefault uses it to report a quit during loading versus from the floating cards.
     */
    private boolean mIsLoading = true;
    /**
     * Set once the loading slide-in has ended and the stub was inflated. Before that, every data
     * callback only stores its data, and the show path picks it up later.
     */
    private boolean mIsViewStubInflated = false;
    /**
     * Recommendation cards in the recognition flow need both this flag and non-empty details; the
     * segment data itself is not kept.
     */
    private boolean mIsSegmentReady;
    /**
     * Subscription of the running OCR request for TalkBack; disposed before a new request and in
     * onDestroy.
     */
    private Disposable mOcrDisposable;
    /**
     * Current recommendations after the tablet PHONE filter; each detail or copy-recommend
     * callback replaces its content.
     */
    private List<TextRecommendationInfo> mRecommends = new ArrayList<>();
    /**
     * Set when a drag moved the window; onInterceptTouchEvent consumes the next ACTION_UP and
     * resets it so the lift does not count as a card click.
     */
    private boolean isMoved = false;
    /**
     * Y of the finger inside the view at ACTION_DOWN, subtracted during a drag so the window keeps
     * the same offset under the finger.
     */
    private int height;
    /**
     * Raw screen Y at ACTION_DOWN; a move counts as a drag only when it strays from this by more
     * than the touch slop.
     */
    private float yDown;
    /**
     * Entity type from onNerReady; it filters devices, chooses device intents and analytics, and
     * types 0 and 4 skip the device lookup entirely.
     */
    private int mNerType = 0;
    /**
     * Entities appended by onNerReady; the first three become entity cards and their count feeds
     * editor-card analytics.
     */
    private final List<Entity> mNerEntities = new ArrayList<>();
    /**
     * Devices appended by onDeviceReady after type filtering; up to four become device cards,
     * index-aligned with mDeviceRecommendCards.
     */
    private final List<DeviceInfo> mRemoteDevices = new ArrayList<>();
    private final List<TaplusRecommendShrinkCard> mNerRecommendCards = new ArrayList<>();
    private final List<TaplusRecommendShrinkCard> mDeviceRecommendCards = new ArrayList<>();
    /**
     * The entity and device flags together decide when showNersAndDevicesFloatView may run; device
     * readiness is also set directly when no lookup is needed.
     */
    private boolean mIsNerReady = false;
    private boolean mIsDeviceReady = false;
    /**
     * Fixed at construction; chooses the layout, the view stub id, the container for
     * recommendation cards, the clipboard-clearing rule and the analytics flag.
     */
    private boolean mIsClipboardView = false;
    /**
     * Null until the binding connects and again after a disconnect; device-card clicks take the
     * channel path only while it is non-null.
     */
    private MiContinuityService mMiContinuityService;
    /**
     * Kept so onDestroy can unbind; stays null when createFloatView returned before binding.
     */
    private ServiceConnection mContinuityConnection;
    /**
     * Milliseconds from Analy's start time to the first recommendation reveal, sent as rtime in
     * exposure events; it stays 0 if no recommendation cards were shown.
     */
    private long mStartDuration;

    /**
     * Only stores the mode; no window or view work happens until createFloatView.
     */
    public TaplusSplashFloatView(Context context, TextContentExtensionService service, boolean isClipboardView) {
        super(context, service);
        mIsClipboardView = isClipboardView;
    }

    /**
     * Window parameters must be set before the view is added, and listeners are registered after
     * the view exists; early callbacks are harmless because they only store data until the stub is
     * inflated. Binding the continuity service happens last and only when both guards pass.
     */
    public void createFloatView() {
        initWindow();
        initView();
        addToWindow();

        RecommendationMonitor.addSegmentReadyListener(this);
        RecommendationMonitor.addDetailReadyListener(this);
        ClipboardMonitor.setDeviceReadyListener(this);
        ClipboardMonitor.setNerReadyListener(this);
        ClipboardMonitor.setCopyRecommendListener(this);

        // EventBus throws when the same subscriber registers twice, so the check keeps a repeated
        // call from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // On the lite ROM no service is bound, leaving mContinuityConnection null so onDestroy
        // skips unbinding.
        if (App.isMiuiLiteRom()) {
            return;
        }

        if (!isSupportLyra()) {
            return;
        }
        createMiContinuityService();
    }

    /**
     * Reads the meta-data of the named package and returns false only when the meta-data exists
     * and its version key is missing or 0. A missing package, which is logged, or a missing
     * meta-data bundle both fall through to true.
     */
    private boolean isSupportLyra() {
        try {
            Bundle bundle = mContext.getPackageManager().getApplicationInfo("com.xiaomi.mi_connect_service", PackageManager.GET_META_DATA).metaData;
            if (bundle != null) {
                int version = bundle.getInt("com.xiaomi.continuity.VERSION_CODE", 0);
                return version != 0;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "isUnsupportedLyra: " + e.getMessage());
        }
        return true;
    }

    /**
     * Binds with BIND_AUTO_CREATE and keeps the connection for onDestroy. The service reference
     * comes from the ChannelBinder on connect and is cleared on disconnect, so it can be null
     * whenever a device card is clicked.
     */
    private void createMiContinuityService() {
        LogUtils.d("Taplus.ContentExtension", "createMiContinuityService");
        Intent intent = new Intent();
        intent.setClass(mContext, MiContinuityService.class);
        mContext.bindService(intent, mContinuityConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                mMiContinuityService = ((MiContinuityService.ChannelBinder) iBinder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                mMiContinuityService = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * The window is an application overlay anchored top-end, so x = 0 hugs the right edge. Its
     * width is a fixed dimension and its height wraps the cards; window animations are off because
     * the cards animate themselves, and y comes from getYOffset.
     */
    private void initWindow() {
        wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        wmParams.format = PixelFormat.TRANSLUCENT;
        wmParams.flags = 17105704;
        wmParams.gravity = Gravity.TOP | Gravity.END;
        wmParams.width = mContext.getResources().getDimensionPixelSize(R.dimen.splash_window_width);
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.windowAnimations = 0;
        wmParams.x = 0;
        wmParams.y = getYOffset();
        wmParams.setTitle("TaplusSplashFloatView");
    }

    /**
     * Starts from the service's injector point; in double mode with both touch points known it
     * uses the vertical midpoint, e.g. first.y 400 and second.y 1000 give 400 + 600 / 2 = 700. Two
     * specific activity class names with a known content rect take the special placement, and
     * everything else takes the normal one.
     */
    private int getYOffset() {
        Point point = TextContentExtensionService.getInjectorPoint();
        if (ContentCatcherUtil.isCurrentInDoubleMode(mContext)) {
            PointF first = mService.getFirstTouchPoint();
            PointF second = mService.getSecondTouchPoint();
            if (first != null && second != null) {
                int y = (int) (Math.min(first.y, second.y) + Math.abs(first.y - second.y) / 2);
                point = new Point(0, y);
            }
        }
        String className = TextContentExtensionService.getInjectorActivity();
        // The special path also reads the content rect, so it is chosen only when that rect
        // exists; the class name alone is not enough.
        if (mService.getContentRect() != null && ("com.tencent.mm.ui.LauncherUI".equals(className) || "com.tencent.mobileqq.activity.SplashActivity".equals(className))) {
            LogUtils.e(TAG, "getYOffsetByInjectorPoint: enter special");
            return getSpecialYOffsetByInjectorPoint(point);
        }
        return getNormalYOffsetByInjectorPoint(point);
    }

    /**
     * Centres the card vertically on the point, or lifts the whole window when too little room is
     * left below. Example with screen 2400, max window height 900 and card height 120 (offset 60):
     * point.y 1000 leaves 1400 > 900, so y = 940; point.y 1800 leaves 600, so y = 2400 - 900 - 60
     * = 1440.
     */
    private int getNormalYOffsetByInjectorPoint(Point point) {
        int statusBarHeight = SystemBarUtil.getStatusBarHeight(mContext);
        int shrinkCardHeight = mContext.getResources().getDimensionPixelSize(R.dimen.shrink_card_height);
        int y;
        int cardHeightOffset = shrinkCardHeight / 2;
        // Without a point, the card centre goes a quarter of the way down the screen: 2400 / 4 -
        // 60 = 540 in the example above.
        if (point == null) {
            y = DeviceConfig.getScreenHeight() / 4 - cardHeightOffset;
            LogUtils.e(TAG, "getYOffsetByInjectorPoint: point is null, y = " + y);
        } else {
            int windowMaxHeight = mContext.getResources().getDimensionPixelSize(R.dimen.splash_window_max_height);
            if (DeviceConfig.getScreenHeight() - point.y > windowMaxHeight) {
                y = point.y - cardHeightOffset;
                LogUtils.e(TAG, "getYOffsetByInjectorPoint: normal state, y = " + y);
            } else {
                y = DeviceConfig.getScreenHeight() - windowMaxHeight - cardHeightOffset;
                LogUtils.e(TAG, "getYOffsetByInjectorPoint: offset not enough, y = " + y);
            }
        }
        // Double mode raises the window by a fixed 250 px on top of the computed position.
        if (ContentCatcherUtil.isCurrentInDoubleMode(mContext)) {
            y -= 250;
        }
        // The result never goes above the status bar; y = 30 with a 90 px status bar becomes 90.
        return y >= statusBarHeight ? y : statusBarHeight;
    }

    /**
     * Splits by where the point sits on the screen. In the top 30% the window goes below the
     * content rect's bottom (or below the point) plus a per-activity offset. Between 30% and 60%
     * it goes right at the bottom of a short rect (height under 250), else below the point. Lower
     * down it goes above the rect or point by the offset plus the maximum window height. Each
     * result is pulled up by getBorder and then clamped to the status bar.
     */
    private int getSpecialYOffsetByInjectorPoint(Point point) {
        int statusBarHeight = SystemBarUtil.getStatusBarHeight(mContext);
        int shrinkCardHeight = mContext.getResources().getDimensionPixelSize(R.dimen.shrink_card_height);
        int cardHeightOffset = shrinkCardHeight / 2;
        int windowMaxHeight = mContext.getResources().getDimensionPixelSize(R.dimen.splash_window_max_height);
        int yOffset = "com.tencent.mm.ui.LauncherUI".equals(TextContentExtensionService.getInjectorActivity()) ? mContext.getResources().getDimensionPixelSize(R.dimen.offset_wechat) : mContext.getResources().getDimensionPixelSize(R.dimen.offset_qq);
        Rect viewRect = mService.getContentRect();
        int y;
        if (point == null) {
            y = DeviceConfig.getScreenHeight() / 4 - cardHeightOffset;
            LogUtils.e(TAG, "getYOffsetByInjectorPoint: point is null, y = " + y);
        } else {
            final float ratio = (float) point.y / DeviceConfig.getScreenHeight();
            // A ratio of exactly 0.3 falls in this top band; e.g. point.y 600 on a 2400 screen
            // gives 0.25.
            if (ratio >= 0 && ratio <= 0.3) {
                // A rect 1000 px or taller is not used as an anchor, and the point is used
                // instead.
                if (viewRect != null && viewRect.bottom - viewRect.top < 1000) {
                    y = viewRect.bottom + yOffset;
                    LogUtils.e(TAG, "ratio >= 0 && ratio <= 0.2: has viewRect, y = " + y + "--viewRect:" + viewRect);
                } else {
                    y = point.y + yOffset;
                    LogUtils.e(TAG, "ratio >= 0 && ratio <= 0.2: no viewRect, y = " + y);
                }
                y = getBorder(y, windowMaxHeight);
            } else if (ratio > 0.3 && ratio <= 0.6) {
                if (viewRect != null && viewRect.bottom - viewRect.top < 250) {
                    y = viewRect.bottom;
                    LogUtils.e(TAG, "ratio > 0.2 && ratio <= 0.6: has viewRect, y = --viewRect:" + viewRect);
                } else {
                    y = point.y + yOffset;
                    LogUtils.e(TAG, "ratio > 0.2 && ratio <= 0.6: no viewRect, y = --viewRect:" + viewRect);
                }
                y = getBorder(y, windowMaxHeight);
            } else {
                // Lower band example without a usable rect: point.y 2000, offset 50 and max height
                // 900 give y = 2000 - 50 - 900 = 1050, so the window sits fully above the touch.
                if (viewRect != null && viewRect.bottom - viewRect.top < 1000) {
                    y = viewRect.top - yOffset - windowMaxHeight;
                    LogUtils.e(TAG, "else: has viewRect, y = " + y);
                } else {
                    y = point.y - yOffset - windowMaxHeight;
                    LogUtils.e(TAG, "else: no viewRect, y = " + y);
                }
                y = getBorder(y, windowMaxHeight);
            }
        }
        return y >= statusBarHeight ? y : statusBarHeight;
    }

    /**
     * Only the bottom edge is handled here: with screen 2400 and max height 900, y = 1700 becomes
     * 1500 so the tallest window still fits. The top clamp is left to the callers.
     */
    private int getBorder(int y, int windowMaxHeight) {
        if (y + windowMaxHeight > DeviceConfig.getScreenHeight()) {
            y = DeviceConfig.getScreenHeight() - windowMaxHeight;
            LogUtils.e(TAG, "getBorder: splash too bottom, y = " + y);
        }
        return y;
    }

    /**
     * The root is a SessionRelativeLayout with this object as its listener, and the mode's layout
     * is inflated into it. The loading card slide-in is started here, and its end starts the rest
     * of the session.
     */
    private void initView() {
        mMainView = new SessionRelativeLayout(mContext);
        ((SessionRelativeLayout) mMainView).setListener(this);
        if (mIsClipboardView) {
            LayoutInflater.from(mContext).inflate(R.layout.float_view_taplus_clipboard, (ViewGroup) mMainView);
        } else {
            LayoutInflater.from(mContext).inflate(R.layout.float_view_taplus_splash, (ViewGroup) mMainView);
        }
        // A touch for which isEventInFloatView reports true dismisses the splash and cancels the
        // task; other touches return false and pass on to the cards.
        mMainView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (isEventInFloatView(motionEvent) && !mIsFinishing) {
                    trackQuitByDefault("touch");
                    LogUtils.i(TAG, "hideSplashFloatView by touch main view");
                    hideSplashFloatView(true);
                    return true;
                }
                return false;
            }
        });

        mLoadingCard = mMainView.findViewById(R.id.loading_card);
        mLoadingCard.setBackground(mContext.getResources().getDrawableForDensity(R.drawable.card_bg_taplus_shrink, DeviceConfig.getScreenDensityDpi()));
        // Hidden until the post below runs after layout, because the slide-in needs the measured
        // width.
        mLoadingCard.setVisibility(View.INVISIBLE);
        mIsLoading = true;
        mLoadingCard.post(() -> {
            if (mIsFinishing) {
                return;
            }
            mLoadingCard.setVisibility(View.VISIBLE);
            // Translating by its own measured width starts the card just past the right edge, and
            // animating to 0 slides it into place over 200 ms.
            mLoadingCard.setTranslationX(mLoadingCard.getMeasuredWidth());
            mLoadingCard.animate()
                    .translationX(0)
                    .setInterpolator(FloatViewAnimUtil.FLOAT_IN_INTERPOLATOR)
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (mIsFinishing) {
                                return;
                            }

                            // Only this point inflates the stub, so data that arrived during the
                            // slide-in is drawn by the chosen show method checking the ready
                            // flags.
                            if (mIsClipboardView) {
                                showClipboardFloatView();
                            } else {
                                showRecognizeFloatView();
                            }
                        }
                    }).start();
            // Recorded after start so a hide during the slide-in cancels it; onAnimationEnd then
            // sees mIsFinishing and stops the chain.
            mPeddingAnimator.add(mLoadingCard.animate());
        });
    }

    /**
     * Only the flag matters; the word list is not kept. Drawing still needs non-empty details and
     * an inflated stub.
     */
    @Override
    public void onSegmentReady(ArrayList<WordBean> data, boolean isEnd) {
        mIsSegmentReady = true;
        if (mHasRecommendCard && mIsViewStubInflated) {
            showRecommendFloatView();
        }
    }

    /**
     * Replaces the recommendation list. On tablets PHONE cards are dropped, case-insensitively, so
     * three infos with one PHONE leave two. Cards are drawn only when segments are ready and the
     * stub is inflated; otherwise showRecognizeFloatView draws them later.
     */
    @Override
    public void onDetailReady(ArrayList<TextRecommendationInfo> data) {
        mRecommends.clear();
        for (TextRecommendationInfo info : data) {
            if (Build.IS_TABLET) {
                // tablets skip phone number cards
                if ("PHONE".equalsIgnoreCase(info.getCategory())) {
                    continue;
                }
                mRecommends.add(info);
            } else {
                mRecommends.add(info);
            }
        }

        mHasRecommendCard = !mRecommends.isEmpty();
        if (mIsSegmentReady && mHasRecommendCard && mIsViewStubInflated) {
            showRecommendFloatView();
        }
    }

    /**
     * Same filtering as onDetailReady but without the segment requirement, and it returns early
     * when nothing is left. If the list is empty, mHasRecommendCard turns false and cards from an
     * earlier callback are not removed here.
     */
    @Override
    public void onCopyRecommendDeviceReady(List<TextRecommendationInfo> data) {
        mRecommends.clear();
        LogUtils.i(TAG, "onCopyRecommendDeviceReady--size:" + data.size());
        for (TextRecommendationInfo info : data) {
            if (Build.IS_TABLET) {
                // tablets skip phone number cards
                if ("PHONE".equalsIgnoreCase(info.getCategory())) {
                    continue;
                }
                mRecommends.add(info);
            } else {
                mRecommends.add(info);
            }
        }

        mHasRecommendCard = !mRecommends.isEmpty();
        if (!mHasRecommendCard) {
            return;
        }
        if (mIsViewStubInflated) {
            showRecommendFloatView();
        }
    }

    /**
     * Entities are appended, not replaced. When device lookup applies, the request is started and
     * drawing waits for onDeviceReady. Otherwise device readiness is set at once and entity cards
     * are drawn now if the stub is already inflated, or later by showClipboardFloatView.
     */
    @Override
    public void onNerReady(int type) {
        mNerType = type;
        mIsNerReady = true;
        List<Entity> entities = ClipboardUtils.generateNerEntityListByType(mContext, TextContentExtensionService.getClipboardContent(), mNerType);
        LogUtils.i(TAG, "onNerReady type: " + type);
        mNerEntities.addAll(entities);
        if (needGetRemoteDeviceList(mNerType)) {
            ClipboardCardUtils.tryToGetRemoteDevices(App.getInstance());
        } else {
            mIsDeviceReady = true;
            if (mIsViewStubInflated) {
                showNersAndDevicesFloatView();
            }
        }
    }

    /**
     * Devices are appended after type filtering, and drawing needs the entity callback too, so
     * onNerReady followed by onDeviceReady draws once, in that order.
     */
    @Override
    public void onDeviceReady(List<DeviceInfo> data) {
        LogUtils.i(TAG, "onDeviceReady: " + data + "--size:" + data.size());
        mRemoteDevices.addAll(ClipboardUtils.generateDeviceListByType(mContext, data, mNerType));
        mIsDeviceReady = true;
        if (mIsNerReady && mIsViewStubInflated) {
            showNersAndDevicesFloatView();
        }
    }

    /**
     * Inflation comes first because it sets mIsViewStubInflated, which the recommendation check at
     * the end needs; recommendation data that arrived during the loading slide-in is drawn here.
     */
    private void showRecognizeFloatView() {
        inflateViewStub();
        initRecognitionCards();
        showRecognitionCards();
        talkBackForImageIfNeed();
        if (mHasRecommendCard && mIsViewStubInflated && mIsSegmentReady) {
            showRecommendFloatView();
        }
    }

    /**
     * Clipboard counterpart of showRecognizeFloatView. NER and device cards show here only if both
     * callbacks already fired; recommendation cards that arrived during the slide-in show too.
     */
    private void showClipboardFloatView() {
        inflateViewStub();
        initEditorCards();
        showEditorCards();
        if (mIsNerReady && mIsViewStubInflated && mIsDeviceReady) {
            showNersAndDevicesFloatView();
        }
        // In clipboard mode initRecommendCards places these cards in ner_group, the same container
        // as the entity cards.
        if (mHasRecommendCard && mIsViewStubInflated) {
            showRecommendFloatView();
        }
    }

    /**
     * Spoken OCR output is used only when TalkBack is on and the service is not in the combined
     * other mode.
     */
    private boolean shouldShowTalkBack() {
        return !TextContentExtensionService.isOtherMode() && AccessibilityUtils.isTalkBackEnabled(mContext);
    }

    /**
     * Picks the main bitmap or falls back to the backup bitmap, cancels any earlier OCR request
     * and starts a new one. If the OCR pair's first value is true, its second value is used as the
     * text. Otherwise the second value is parsed as a server word list and concatenated. A null
     * pair or null list yields an empty string, which onNext skips, so nothing is announced.
     */
    private void talkBackForImageIfNeed() {
        if (!shouldShowTalkBack()) {
            return;
        }
        Bitmap bitmap = TextContentExtensionService.getBitmap() != null ? TextContentExtensionService.getBitmap() : TextContentExtensionService.getBackupBitmap();
        if (bitmap == null) {
            return;
        }

        if (mOcrDisposable != null && !mOcrDisposable.isDisposed()) {
            mOcrDisposable.dispose();
        }

        mOcrDisposable = Observable.just(bitmap)
                .map(new Function<Bitmap, String>() {
                    @Override
                    public String apply(Bitmap bitmap) throws Exception {
                        Pair<Boolean, String> pair = ContentExtentionOcrUtils.Companion.getINSTANCE().getOcrResult(bitmap);
                        if (pair == null) {
                            return "";
                        }
                        if (pair.getFirst()) {
                            return pair.getSecond();
                        }
                        List<WordBean> wordList = TextRecommendationUtils.parseWordListFormServer(pair.getSecond());
                        if (wordList == null) {
                            return "";
                        }
                        return getAllWords(wordList);
                    }
                }).compose(new ComposeTransformer<>())
                .subscribeWith(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String words) {
                        if (!TextUtils.isEmpty(words)) {
                            // The announcement uses the first recognition card, so
                            // initRecognitionCards must have run before this method, as
                            // showRecognizeFloatView ensures.
                            mRecognitionCard.announceForAccessibility(mContext.getString(R.string.image_recognized_words_accessibility) + "," + words);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.i(TAG, "OCR image recognition onError message:" + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Joins the words with no separator, e.g. ["ab", "cd"] gives "abcd"; an empty list gives "".
     */
    public String getAllWords(List<WordBean> wordList) {
        StringBuilder builder = new StringBuilder();
        for (WordBean word : wordList) {
            builder.append(word.getWord());
        }
        return builder.toString();
    }

    /**
     * Rebuilds the cards from the current list before animating, so a later detail callback
     * replaces the shown cards instead of adding to them.
     */
    private void showRecommendFloatView() {
        initRecommendCards();
        showRecommendCards();
    }

    /**
     * Returns at once when no recommendation survived the filter. Old cards are removed from the
     * group first so repeated callbacks do not stack cards. At most three cards are built, with
     * 1-based positions: five infos give positions 1, 2 and 3, and the loop breaks when i reaches
     * 4.
     */
    private void initRecommendCards() {
        if (!mHasRecommendCard)
            return;

        int viewId = mIsClipboardView ? R.id.ner_group : R.id.recommend_group;
        LinearLayout recommendGroup = mMainView.findViewById(viewId);
        if (recommendGroup != null) {
            for (TaplusRecommendShrinkCard oldCard : mRecommendCards) {
                recommendGroup.removeView(oldCard);
            }
        }
        mRecommendCards.clear();
        int i = 0;
        for (TextRecommendationInfo info : mRecommends) {
            if (++i > 3) {
                break;
            }
            info.setPosition(i);
            TaplusRecommendShrinkCard recommendCard = new TaplusRecommendShrinkCard(mContext);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(mContext.getResources().getDimensionPixelSize(R.dimen.shrink_card_width),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            int padding = mContext.getResources().getDimensionPixelSize(R.dimen.dp_8);
            recommendCard.setElevation(mContext.getResources().getDimensionPixelSize(R.dimen.shrink_card_elevation));
            recommendCard.setPadding(padding, padding, padding, padding);
            recommendCard.setBackground(mContext.getResources().getDrawableForDensity(R.drawable.card_bg_taplus_shrink_all_corner, DeviceConfig.getScreenDensityDpi()));
            recommendCard.setLayoutParams(layoutParams);
            recommendCard.bindRecommendInfo(info);
            // A click clears the clipboard if the rule applies and builds an open intent. A null
            // intent does nothing, so the splash stays. Otherwise it tracks the click, marks the
            // task finished, hides with task cancel, then opens either the AI window for a
            // translate card or the activity.
            recommendCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearClipboardDataIfNeed(info);
                    Intent intent = AppsUtils.generateOpenIntent(v.getContext(), info);
                    if (intent != null) {
                        trackRecommendCardClick(info);
                        TextContentExtensionService.setIsTaskFinished(true);
                        hideSplashFloatView(true);
                        if (AiWindowUtilsKt.shouldStartAiWindow(v.getContext()) && AiWindowUtilsKt.isTranslateCard(info.getCategory())) {
                            AiWindowUtilsKt.startAiWindow(App.getInstance(), info.getTitle());
                        } else {
                            AppsUtils.startActivity(v.getContext(), intent);
                        }
                        Analy.trackQuitEvent("click_recommend",
                                "recommend",
                                "start_floating",
                                -1, null,
                                "66.2.1.1.1055", null, null, -1,
                                false, null);
                    }
                }
            });
            // Hidden until showRecommendCards or showOtherRecommends slides it in.
            recommendCard.setVisibility(View.INVISIBLE);
            FolmeUtil.doScaleOnTouch(recommendCard);
            mRecommendCards.add(recommendCard);
            if (recommendGroup != null) {
                recommendGroup.addView(recommendCard, layoutParams);
            }
        }
    }

    /**
     * Clears the primary clip only for a commercial recommendation shown in clipboard mode; every
     * other case leaves the clipboard untouched.
     */
    private void clearClipboardDataIfNeed(TextRecommendationInfo info) {
        LogUtils.d(TAG, "clearClipboardDataIfNeed: " + info.getCommercialize() + "--" + info.getIntent());
        if (!info.getCommercialize() || !mIsClipboardView) {
            return;
        }

        ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            clipboardManager.clearPrimaryClip();
        }
    }

    /**
     * The first card is type 0 (text) in text or other mode and type 1 (image) otherwise. In other
     * mode an optional second card, when present in the layout, is always the image card, so both
     * choices appear.
     */
    private void initRecognitionCards() {
        mRecognitionCard = mMainView.findViewById(R.id.recognition_card);
        if (TextContentExtensionService.isTextMode() || TextContentExtensionService.isOtherMode()) {
            mRecognitionCard.setType(0);
        } else {
            mRecognitionCard.setType(1);
        }

        initRecognitionCard(mRecognitionCard);
        if (TextContentExtensionService.isOtherMode()) {
            mRecognitionCard2 = mMainView.findViewById(R.id.recognition_card_2);
            if (mRecognitionCard2 != null) {
                mRecognitionCard2.setType(1);
                initRecognitionCard(mRecognitionCard2);
            }
        }
    }

    /**
     * A ViewStub leaves the hierarchy once inflated, so a later call finds null and skips
     * inflation; the flag is set in either case.
     */
    private void inflateViewStub() {
        int viewStubId = mIsClipboardView ? R.id.clipboard_view_stub_has_recommend : R.id.view_stub_has_recommend;
        ViewStub viewStub = mMainView.findViewById(viewStubId);
        if (viewStub != null) {
            viewStub.inflate();
        }
        mIsViewStubInflated = true;
    }

    /**
     * The Boolean tag set by type is what the click passes to showMainFloatView: true for type 0,
     * false for type 1. The click hides without cancelling the task because the main float view
     * takes over.
     */
    private void initRecognitionCard(TaplusRecognitionShrinkCard card) {
        card.setVisibility(View.INVISIBLE);
        card.setBackground(mContext.getResources().getDrawableForDensity(R.drawable.card_bg_taplus_shrink_all_corner, DeviceConfig.getScreenDensityDpi()));
        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.dp_8);
        // The right padding uses dp_14 while the other sides use dp_8.
        card.setPadding(padding, padding, mContext.getResources().getDimensionPixelSize(R.dimen.dp_14), padding);
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackRecognitionCardClick(getModuleType(card));
                hideSplashFloatView(false);
                mService.showMainFloatView((Boolean) card.getTag());
            }
        });
        FolmeUtil.doScaleOnTouch(card);

        if (card.getType() == 0) {
            card.setRecognitionIcon(R.drawable.icon_text);
            card.setRecognitionText(R.string.text_recognized);
            card.setContentDescription(mContext.getString(R.string.text_recognized_button));
            card.setTag(true);
        } else if (card.getType() == 1) {
            card.setRecognitionIcon(R.drawable.icon_image);
            card.setRecognitionText(R.string.image_recognized);
            card.setContentDescription(mContext.getString(R.string.image_recognized_button));
            card.setTag(false);
        }
    }

    /**
     * Stores the reveal time, ends the loading state and, after layout, runs a chain. The progress
     * bar fades in 100 ms, the loading card hides and the first card's icon scales from 0 to 1
     * over 250 ms. Once that passes halfway, the card's text fades in and the card slides left,
     * and the remaining cards are scheduled.
     */
    private void showRecommendCards() {
        mStartDuration = System.currentTimeMillis() - Analy.getStartTime();
        mIsLoading = false;
        if (mRecommendCards.size() > 0 && mRecommends.size() > 0) {
            TaplusRecommendShrinkCard firstCard = mRecommendCards.get(0);
            firstCard.post(new Runnable() {
                @Override
                public void run() {
                    if (mIsFinishing) {
                        return;
                    }
                    // Starts just outside the right edge; the later slide moves it to the negative
                    // right margin.
                    firstCard.setTranslationX(firstCard.getMeasuredWidth());
                    mLoadingCard.getProgressBar().animate().alpha(0).setInterpolator(new LinearInterpolator()).setDuration(100).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // The list can be emptied or replaced during the 100 ms fade, so it is
                            // checked again before indexing.
                            if (mIsFinishing || mRecommends.size() < 1) {
                                return;
                            }
                            mLoadingCard.setVisibility(View.INVISIBLE);
                            firstCard.getShrinkTextGroup().setAlpha(0);
                            firstCard.getSourceIcon().setScaleX(0);
                            firstCard.getSourceIcon().setScaleY(0);
                            firstCard.setVisibility(View.VISIBLE);
                            firstCard.getSourceIcon().animate()
                                    .scaleX(1.0f).scaleY(1.0f)
                                    .setInterpolator(new LinearInterpolator())
                                    .setDuration(250)
                                    .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        private boolean isFirst = true;

                                        @Override
                                        public void onAnimationUpdate(ValueAnimator animation) {
                                            if (animation.getAnimatedValue() instanceof Float) {
                                                float value = (Float) animation.getAnimatedValue();
                                                // Update callbacks fire every frame; isFirst makes
                                                // the halfway step run once, at about 125 ms into
                                                // the 250 ms scale.
                                                if (value > 0.5) {
                                                    if (!isFirst) {
                                                        return;
                                                    }
                                                    isFirst = false;
                                                    firstCard.getShrinkTextGroup().animate().alpha(1).setInterpolator(FloatViewAnimUtil.FLOAT_IN_INTERPOLATOR).setDuration(350).start();
                                                    mPeddingAnimator.add(firstCard.getShrinkTextGroup().animate());
                                                    // The negative translation leaves a gap equal to the
                                                    // right margin between the card and the screen edge.
                                                    firstCard.animate().translationX(-mContext.getResources().getDimensionPixelSize(R.dimen.item_card_margin_right)).setInterpolator(FloatViewAnimUtil.FLOAT_IN_INTERPOLATOR).setDuration(350).start();
                                                    mPeddingAnimator.add(firstCard.animate());
                                                    showOtherRecommends();
                                                }
                                            }
                                        }
                                    })
                                    .start();
                            mPeddingAnimator.add(firstCard.getSourceIcon().animate());
                            // Exposure is tracked when the reveal starts, using the same
                            // mRecommends entry the card was built from.
                            trackRecommendCardExpose(mRecommends.get(0));
                        }
                    }).start();
                    mPeddingAnimator.add(mLoadingCard.getProgressBar().animate());
                }
            });
        }
    }

    /**
     * Staggers the remaining cards: the second after 100 ms, the third after 200 ms. Each runnable
     * checks the list size again because it can shrink before the delay ends.
     */
    private void showOtherRecommends() {
        if (mRecommendCards.isEmpty() || mRecommends.isEmpty()) {
            return;
        }
        int size = mRecommendCards.size();
        int recommendSize = mRecommends.size();
        long delay = 0;
        if (size > 1 && recommendSize > 1) {
            TaplusRecommendShrinkCard secondCard = mRecommendCards.get(1);
            delay = 100;
            secondCard.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mIsFinishing || mRecommends.size() < 2) {
                        return;
                    }
                    secondCard.setTranslationX(secondCard.getMeasuredWidth());
                    secondCard.setVisibility(View.VISIBLE);
                    secondCard.animate().translationX(-mContext.getResources().getDimensionPixelSize(R.dimen.item_card_margin_right)).setInterpolator(FloatViewAnimUtil.FLOAT_IN_INTERPOLATOR).setDuration(350).start();
                    mPeddingAnimator.add(secondCard.animate());
                    trackRecommendCardExpose(mRecommends.get(1));
                }
            }, delay);
        }

        if (size > 2 && recommendSize > 2) {
            TaplusRecommendShrinkCard thirdCard = mRecommendCards.get(2);
            delay += 100;
            thirdCard.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mIsFinishing || mRecommends.size() < 3 ) {
                        return;
                    }
                    thirdCard.setTranslationX(thirdCard.getMeasuredWidth());
                    thirdCard.setVisibility(View.VISIBLE);
                    thirdCard.animate().translationX(-mContext.getResources().getDimensionPixelSize(R.dimen.item_card_margin_right)).setInterpolator(FloatViewAnimUtil.FLOAT_IN_INTERPOLATOR).setDuration(350).start();
                    mPeddingAnimator.add(thirdCard.animate());
                    trackRecommendCardExpose(mRecommends.get(2));
                }
            }, delay);
        }
    }

    /**
     * After layout the recognition card is offset by its width minus the loading card's width,
     * e.g. 300 and 120 give 180 px. The progress bar fades, the loading card goes, and the icon
     * scales in; at halfway the loading card squashes, the text fades in, the card slides to the
     * margin and the optional second card follows 100 ms later.
     */
    private void showRecognitionCards() {
        mRecognitionCard.post(new Runnable() {
            @Override
            public void run() {
                if (mIsFinishing) {
                    return;
                }
                mRecognitionCard.setTranslationX(mRecognitionCard.getMeasuredWidth() - mLoadingCard.getMeasuredWidth());
                mRecognitionCard.getRecognitionIcon().setScaleX(0);
                mRecognitionCard.getRecognitionIcon().setScaleY(0);
                mRecognitionCard.getRecognitionText().setAlpha(0);
                mLoadingCard.getProgressBar().animate().alpha(0).setInterpolator(new LinearInterpolator()).setDuration(100).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // GONE here, then made INVISIBLE again when the squash ends, so the card
                        // stays out of sight either way.
                        mLoadingCard.setVisibility(View.GONE);
                        mRecognitionCard.setVisibility(View.VISIBLE);
                        mRecognitionCard.setBackground(mContext.getResources().getDrawableForDensity(R.drawable.card_bg_taplus_shrink_all_corner, DeviceConfig.getScreenDensityDpi()));
                        mRecognitionCard.setElevation(mContext.getResources().getDimensionPixelSize(R.dimen.shrink_card_elevation));
                        mRecognitionCard.getRecognitionIcon().animate()
                                .scaleX(1.0f).scaleY(1.0f)
                                .setInterpolator(new LinearInterpolator())
                                .setDuration(250)
                                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    private boolean isFirst = true;

                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        if (animation.getAnimatedValue() instanceof Float) {
                                            float value = (Float) animation.getAnimatedValue();
                                            if (value > 0.5) {
                                                if (!isFirst) {
                                                    return;
                                                }
                                                isFirst = false;
                                                mLoadingCard.animate().setListener(null);//要移出掉前面的mLoadingCard.post()中的listener
                                                // The loading card squashes to half height over 350
                                                // ms; the update listener reapplies the recognition
                                                // card's elevation once the value passes 0.1.
                                                mLoadingCard.animate().scaleY(0.5f).setInterpolator(FloatViewAnimUtil.FLOAT_IN_INTERPOLATOR).setDuration(350).setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                                    @Override
                                                    public void onAnimationUpdate(ValueAnimator animation) {
                                                        if (animation.getAnimatedValue() instanceof Float) {
                                                            float value = (Float) animation.getAnimatedValue();
                                                            if (value > 0.1) {
                                                                mRecognitionCard.setElevation(mContext.getResources().getDimensionPixelSize(R.dimen.shrink_card_elevation));
                                                            }
                                                        }
                                                    }
                                                }).setListener(new AnimatorListenerAdapter() {
                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        super.onAnimationEnd(animation);
                                                        mLoadingCard.setVisibility(View.INVISIBLE);
                                                    }
                                                }).start();
                                                mPeddingAnimator.add(mLoadingCard.animate());
                                                mRecognitionCard.getRecognitionText().animate().alpha(1).setInterpolator(FloatViewAnimUtil.FLOAT_IN_INTERPOLATOR).setDuration(350).start();

                                                mPeddingAnimator.add(mRecognitionCard.getRecognitionText().animate());
                                                mRecognitionCard.animate().translationX(-mContext.getResources().getDimensionPixelSize(R.dimen.item_card_margin_right)).setInterpolator(FloatViewAnimUtil.FLOAT_IN_INTERPOLATOR).setDuration(350).start();
                                                mPeddingAnimator.add(mRecognitionCard.animate());
                                                // Exists only in other mode; it slides in 100 ms
                                                // after the halfway point and is tracked under its
                                                // own module type.
                                                if (mRecognitionCard2 != null) {
                                                    mRecognitionCard2.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (mIsFinishing) {
                                                                return;
                                                            }
                                                            mRecognitionCard2.setTranslationX(mRecognitionCard2.getMeasuredWidth());
                                                            mRecognitionCard2.setVisibility(View.VISIBLE);
                                                            mRecognitionCard2.animate().translationX(-mContext.getResources().getDimensionPixelSize(R.dimen.item_card_margin_right)).setInterpolator(FloatViewAnimUtil.FLOAT_IN_INTERPOLATOR).setDuration(350).start();
                                                            mPeddingAnimator.add(mRecognitionCard2.animate());
                                                            trackRecognitionCardExpose(getModuleType(mRecognitionCard2));
                                                        }
                                                    }, 100);
                                                }
                                            }
                                        }
                                    }
                                }).start();
                        mPeddingAnimator.add(mRecognitionCard.getRecognitionIcon().animate());
                        trackRecognitionCardExpose(getModuleType(mRecognitionCard));
                    }
                }).start();
                mPeddingAnimator.add(mLoadingCard.getProgressBar().animate());
            }
        });
    }

    /**
     * Type 0 maps to "nerwords" and any other type to "newimage"; a null card gives null, which
     * the tracking methods then treat as the image case.
     */
    private String getModuleType(TaplusRecognitionShrinkCard card) {
        if (card == null) {
            return null;
        }
        return card.getType() == 0 ? "nerwords" : "newimage";
    }

    /**
     * Runs once per instance because mIsFinishing is set before the cancel loop, so end listeners
     * fired by the cancels return early where they check it. After layout the whole view slides
     * right by its width over 200 ms and turns invisible. Only calls with isCancelTask true then
     * cancel the service task.
     */
    public void hideSplashFloatView(boolean isCancelTask) {
        LogUtils.i(TAG, "splash floatview, hideSplashFloatView: finishing:" + mIsFinishing + "--isCancelTask:" + isCancelTask);
        if (mIsFinishing) {
            return;
        }
        mIsFinishing = true;
        //for finish in the middle.
        for (ViewPropertyAnimator animator : mPeddingAnimator) {
            if (animator != null) {
                animator.cancel();
            }
        }
        if (mRecognitionCard != null) {
            mRecognitionCard.animate().cancel();
        }
        mMainView.post(new Runnable() {
            @Override
            public void run() {
                mMainView.animate()
                        .translationX(mMainView.getMeasuredWidth())
                        .setInterpolator(FloatViewAnimUtil.FLOAT_OUT_INTERPOLATOR)
                        .setDuration(200)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                mMainView.setVisibility(View.INVISIBLE);

                                if (isCancelTask) {
                                    LogUtils.i(TAG, "splash floatview, cancel task from hideSplashFloatView");
                                    mService.cancelTask();
                                }
                            }
                        })
                        .start();
            }
        });
    }

    /**
     * The editor card comes from the clipboard layout; showEditorCards reads the same field.
     */
    private void initEditorCards() {
        mClipboardCard = mMainView.findViewById(R.id.clipboard_card);
        initEditorCard(mClipboardCard);
    }

    /**
     * A click tracks whether entities exist, opens EditActivity in a new cleared task with the
     * clipboard text, then hides and cancels the task. The card gets the text icon and a
     * description; no label text is set here.
     */
    private void initEditorCard(TaplusClipboardShrinkCard card) {
        card.setVisibility(View.INVISIBLE);
        card.setBackground(mContext.getResources().getDrawableForDensity(R.drawable.card_bg_taplus_shrink_all_corner, DeviceConfig.getScreenDensityDpi()));
        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.dp_8);
        card.setPadding(padding, padding, mContext.getResources().getDimensionPixelSize(R.dimen.dp_14), padding);
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardAnaly.trackEditorCardClick(mNerEntities.size() != 0);
                Intent intent = new Intent(mContext, EditActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("clipboard_data", TextContentExtensionService.getClipboardContent());
                mContext.startActivity(intent);
                LogUtils.i(TAG, "hideClipboardFloatView by click edit card");
                hideSplashFloatView(true);
            }
        });
        FolmeUtil.doScaleOnTouch(card);

        card.setRecognitionIcon(R.drawable.icon_text);
        card.setContentDescription(mContext.getString(R.string.edit_text));
        card.setTag(true);
    }

    /**
     * Same staged reveal as the recognition card, without a second card. Exposure reports whether
     * entities had arrived when the icon animation started.
     */
    private void showEditorCards() {
        mClipboardCard.post(new Runnable() {
            @Override
            public void run() {
                if (mIsFinishing) {
                    return;
                }
                mClipboardCard.setTranslationX(mClipboardCard.getMeasuredWidth() - mLoadingCard.getMeasuredWidth());
                mClipboardCard.getRecognitionIcon().setScaleX(0);
                mClipboardCard.getRecognitionIcon().setScaleY(0);
                mClipboardCard.getRecognitionText().setAlpha(0);
                mLoadingCard.getProgressBar().animate().alpha(0).setInterpolator(new LinearInterpolator()).setDuration(100).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mLoadingCard.setVisibility(View.GONE);
                        mClipboardCard.setVisibility(View.VISIBLE);
                        mClipboardCard.setBackground(mContext.getResources().getDrawableForDensity(R.drawable.card_bg_taplus_shrink_all_corner, DeviceConfig.getScreenDensityDpi()));
                        mClipboardCard.setElevation(mContext.getResources().getDimensionPixelSize(R.dimen.shrink_card_elevation));
                        mClipboardCard.getRecognitionIcon().animate()
                                .scaleX(1.0f).scaleY(1.0f)
                                .setInterpolator(new LinearInterpolator())
                                .setDuration(250)
                                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    private boolean isFirst = true;

                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        if (animation.getAnimatedValue() instanceof Float) {
                                            float value = (Float) animation.getAnimatedValue();
                                            if (value > 0.5) {
                                                if (!isFirst) {
                                                    return;
                                                }
                                                isFirst = false;
                                                mLoadingCard.animate().setListener(null);//要移出掉前面的mLoadingCard.post()中的listener
                                                mLoadingCard.animate().scaleY(0.5f).setInterpolator(FloatViewAnimUtil.FLOAT_IN_INTERPOLATOR).setDuration(350).setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                                    @Override
                                                    public void onAnimationUpdate(ValueAnimator animation) {
                                                        if (animation.getAnimatedValue() instanceof Float) {
                                                            float value = (Float) animation.getAnimatedValue();
                                                            if (value > 0.1) {
                                                                mClipboardCard.setElevation(mContext.getResources().getDimensionPixelSize(R.dimen.shrink_card_elevation));
                                                            }
                                                        }
                                                    }
                                                }).setListener(new AnimatorListenerAdapter() {
                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        super.onAnimationEnd(animation);
                                                        mLoadingCard.setVisibility(View.INVISIBLE);
                                                    }
                                                }).start();
                                                mPeddingAnimator.add(mLoadingCard.animate());
                                                mClipboardCard.getRecognitionText().animate().alpha(1).setInterpolator(FloatViewAnimUtil.FLOAT_IN_INTERPOLATOR).setDuration(350).start();

                                                mPeddingAnimator.add(mClipboardCard.getRecognitionText().animate());
                                                mClipboardCard.animate().translationX(-mContext.getResources().getDimensionPixelSize(R.dimen.item_card_margin_right)).setInterpolator(FloatViewAnimUtil.FLOAT_IN_INTERPOLATOR).setDuration(350).start();
                                                mPeddingAnimator.add(mClipboardCard.animate());
                                            }
                                        }
                                    }
                                }).start();
                        mPeddingAnimator.add(mClipboardCard.getRecognitionIcon().animate());
                        ClipboardAnaly.trackEditorCardExpose(mNerEntities.size() != 0);
                    }
                }).start();
                mPeddingAnimator.add(mLoadingCard.getProgressBar().animate());
            }
        });
    }

    /**
     * Cards must exist before the reveal reads them, so entity and device cards are built first.
     * Devices are revealed after the entity cards by showNerRecommendCards' own scheduling.
     */
    private void showNersAndDevicesFloatView() {
        initNersCards();
        initDevicesCards();
        showNerRecommendCards();
    }

    /**
     * Shows the group and builds at most three entity cards from the start of the entity list, in
     * order.
     */
    private void initNersCards() {
        if (!mIsNerReady || mNerEntities == null || mNerEntities.size() == 0) {
            return;
        }

        LinearLayout recommendGroup = mMainView.findViewById(R.id.ner_group);
        if (recommendGroup != null) {
            recommendGroup.setVisibility(mNerEntities.size() != 0 ? View.VISIBLE : View.GONE);
        }
        int i = 0;
        for (Entity entity : mNerEntities) {
            if (++i > 3) {
                break;
            }
            TaplusRecommendShrinkCard recommendCard = generateNerCard(entity, recommendGroup);
            FolmeUtil.doScaleOnTouch(recommendCard);
            mNerRecommendCards.add(recommendCard);
        }
    }

    /**
     * Builds one card with the shared size, padding and background and adds it hidden to the group
     * when the group exists. A click hides and cancels the task before the intent check, so a null
     * intent just closes the splash.
     */
    private TaplusRecommendShrinkCard generateNerCard(Entity entity, LinearLayout recommendGroup) {
        TaplusRecommendShrinkCard recommendCard = new TaplusRecommendShrinkCard(mContext);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(mContext.getResources().getDimensionPixelSize(R.dimen.shrink_card_width),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.dp_8);
        recommendCard.setElevation(mContext.getResources().getDimensionPixelSize(R.dimen.shrink_card_elevation));
        recommendCard.setPadding(padding, padding, padding, padding);
        recommendCard.setBackground(mContext.getResources().getDrawableForDensity(R.drawable.card_bg_taplus_shrink_all_corner, DeviceConfig.getScreenDensityDpi()));
        recommendCard.setLayoutParams(layoutParams);
        recommendCard.bindNerInfo(entity);
        recommendCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardAnaly.trackNerCardClick(entity);
                String type = entity.getEntityClass();
                Intent intent = ClipboardUtils.generateNerIntent(mContext, type, TextContentExtensionService.getClipboardContent());
                LogUtils.i(TAG, "hideClipboardFloatView by click ner card");
                hideSplashFloatView(true);
                if (intent == null) {
                    LogUtils.i(TAG, "click ner card, skip to null");
                    return;
                }
                AppsUtils.startActivity(v.getContext(), intent);
            }
        });
        recommendCard.setVisibility(View.INVISIBLE);
        LogUtils.i(TAG, "generateNerCard: " + recommendGroup);
        if (recommendGroup != null) {
            recommendGroup.addView(recommendCard, layoutParams);
        }
        return recommendCard;
    }

    /**
     * Builds at most four device cards; with a missing devices_group the cards are created and
     * kept but not attached.
     */
    private void initDevicesCards() {
        if (!mIsDeviceReady || mRemoteDevices == null || mRemoteDevices.size() == 0) {
            return;
        }

        LinearLayout recommendGroup = mMainView.findViewById(R.id.devices_group);
        int i = 0;
        for (DeviceInfo deviceInfo : mRemoteDevices) {
            if (++i > 4) {
                break;
            }
            TaplusRecommendShrinkCard recommendCard = generateDeviceCard(deviceInfo, recommendGroup);
            FolmeUtil.doScaleOnTouch(recommendCard);
            mDeviceRecommendCards.add(recommendCard);
        }
    }

    /**
     * A click tracks the device and entity type. Source 1 goes through the broadcast path, other
     * sources through a continuity channel only while the service is bound. The splash hides and
     * cancels the task in every case, even when nothing was sent.
     */
    private TaplusRecommendShrinkCard generateDeviceCard(DeviceInfo info, LinearLayout recommendGroup) {
        TaplusRecommendShrinkCard recommendCard = new TaplusRecommendShrinkCard(mContext);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(mContext.getResources().getDimensionPixelSize(R.dimen.shrink_card_width),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.dp_8);
        recommendCard.setElevation(mContext.getResources().getDimensionPixelSize(R.dimen.shrink_card_elevation));
        recommendCard.setPadding(padding, padding, padding, padding);
        recommendCard.setBackground(mContext.getResources().getDrawableForDensity(R.drawable.card_bg_taplus_shrink_all_corner, DeviceConfig.getScreenDensityDpi()));
        recommendCard.setLayoutParams(layoutParams);
        recommendCard.bindDeviceInfo(info);
        recommendCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardAnaly.trackDeviceCardClick(info, ClipboardUtils.transferType(mNerType));
                // device source 1 is MIUI+
                if (info.getDeviceSource() == 1) {
                    sendBroadcastByMiuiPlus(info);
                } else if (mMiContinuityService != null) {
                    createContinuityChannel(info);
                }
                LogUtils.e(TAG, "hideClipboardFloatView by click device card");
                hideSplashFloatView(true);
            }
        });
        recommendCard.setVisibility(View.INVISIBLE);
        if (recommendGroup != null) {
            recommendGroup.addView(recommendCard, layoutParams);
        }
        return recommendCard;
    }

    /**
     * Nothing is sent for empty clipboard text. Types 1 and 2 get an intent built from the entity
     * type, types 3 and 4 get intents built with a fixed 1, and the car case goes to the device's
     * own id. Any other type sends nothing.
     */
    private void sendBroadcastByMiuiPlus(DeviceInfo info) {
        String content = TextContentExtensionService.getClipboardContent();
        if (TextUtils.isEmpty(content)) {
            LogUtils.e(TAG, "sendBroadcastByMiuiPlus: content is empty");
            return;
        }

        int platForm = info.getDeviceType();
        LogUtils.e(TAG, "sendBroadcastByMiuiPlus platform:" + platForm);
        // platform: 1 phone, 2 tablet, 3 windows, 4 car
        if (1 == platForm || 2 == platForm) {
            RemoteBroadcastManager.getInstance(App.getInstance())
                    .sendBroadcast(ClipboardUtils.generatePhonePadIntent(mNerType, content));
        } else if (3 == platForm) {
            RemoteBroadcastManager.getInstance(App.getInstance())
                    .sendBroadcast(ClipboardUtils.generateWindowIntent(1, content));
        } else if (4 == platForm) {
            RemoteBroadcastManager.getInstance(App.getInstance())
                    .sendBroadcastAsDevice(ClipboardUtils.generateCarIntent(1, content), info.getIdFromMiuiPlus());
        }
    }

    /**
     * Skips empty clipboard text, then asks the bound service for a channel to the device,
     * addressed to a service name in this package. Medium 0, trust level 16 and timeout 10000 are
     * passed as they stand; the returned id is only logged.
     */
    private void createContinuityChannel(DeviceInfo info) {
        String clipboardData = TextContentExtensionService.getClipboardContent();
        if (TextUtils.isEmpty(clipboardData)) {
            LogUtils.e(TAG, "sendBroadcastByMiuiPlus: content is empty");
            return;
        }

        ClientChannelOptions clientOption = new ClientChannelOptions();
        clientOption.setConnectMediumType(0);
        clientOption.setTrustLevel(16);
        clientOption.setTimeout(10000);
        ServiceName serviceName = new ServiceName.Builder().setName("ContentExtensionService").setPackageName(mContext.getPackageName()).build();
        int channelId = mMiContinuityService.createChannel(info.getDeviceId(), serviceName, clientOption);

        LogUtils.d("Taplus.ContentExtension", "channelId: " + channelId);
    }

    /**
     * With no entity cards, devices are shown after 250 ms. Otherwise the first entity card runs
     * the same fade, icon-scale and halfway slide as the first recommendation card, and the
     * halfway step also schedules the other entity cards and the devices.
     */
    private void showNerRecommendCards() {
        mIsLoading = false;
        if (mNerRecommendCards == null || mNerRecommendCards.size() == 0) {
            // The main-looper handler is not tracked for cancelling, so showDevicesRecommendCards
            // and its runnables check mIsFinishing themselves.
            new Handler(Looper.getMainLooper()).postDelayed(this::showDevicesRecommendCards, 250);
            return;
        }

        TaplusRecommendShrinkCard firstCard = mNerRecommendCards.get(0);
        firstCard.post(new Runnable() {
            @Override
            public void run() {
                if (mIsFinishing) {
                    return;
                }
                firstCard.setTranslationX(firstCard.getMeasuredWidth());
                mLoadingCard.getProgressBar().animate().alpha(0).setInterpolator(new LinearInterpolator()).setDuration(100).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (mIsFinishing || mNerEntities.size() < 1) {
                            return;
                        }
                        mLoadingCard.setVisibility(View.INVISIBLE);
                        firstCard.getShrinkTextGroup().setAlpha(0);
                        firstCard.getSourceIcon().setScaleX(0);
                        firstCard.getSourceIcon().setScaleY(0);
                        firstCard.setVisibility(View.VISIBLE);
                        firstCard.getSourceIcon().animate()
                                .scaleX(1.0f).scaleY(1.0f)
                                .setInterpolator(new LinearInterpolator())
                                .setDuration(250)
                                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    private boolean isFirst = true;

                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        if (animation.getAnimatedValue() instanceof Float) {
                                            float value = (Float) animation.getAnimatedValue();
                                            if (value > 0.5) {
                                                if (!isFirst) {
                                                    return;
                                                }
                                                isFirst = false;
                                                firstCard.getShrinkTextGroup().animate().alpha(1).setInterpolator(FloatViewAnimUtil.FLOAT_IN_INTERPOLATOR).setDuration(350).start();
                                                mPeddingAnimator.add(firstCard.getShrinkTextGroup().animate());
                                                firstCard.animate().translationX(-mContext.getResources().getDimensionPixelSize(R.dimen.item_card_margin_right)).setInterpolator(FloatViewAnimUtil.FLOAT_IN_INTERPOLATOR).setDuration(350).start();
                                                mPeddingAnimator.add(firstCard.animate());
                                                showOtherNerRecommendCards();
                                            }
                                        }
                                    }
                                })
                                .start();
                        mPeddingAnimator.add(firstCard.getSourceIcon().animate());
                        ClipboardAnaly.trackNerCardExpose(mNerEntities.get(0));
                    }
                }).start();
                mPeddingAnimator.add(mLoadingCard.getProgressBar().animate());
            }
        });
    }

    /**
     * The second card comes after 100 ms, the third after 200 ms, and devices 100 ms after the
     * last scheduled card. One entity gives devices at 100 ms, two at 200 ms and three at 300 ms.
     */
    private void showOtherNerRecommendCards() {
        if (mNerRecommendCards.isEmpty() || mNerEntities.isEmpty()) {
            return;
        }
        int size = mNerRecommendCards.size();
        int recommendSize = mNerEntities.size();
        long delay = 0;
        if (size > 1 && recommendSize > 1) {
            TaplusRecommendShrinkCard secondCard = mNerRecommendCards.get(1);
            delay = 100;
            secondCard.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mIsFinishing || mNerEntities.size() < 2 ) {
                        return;
                    }
                    secondCard.setTranslationX(secondCard.getMeasuredWidth());
                    secondCard.setVisibility(View.VISIBLE);
                    secondCard.animate().translationX(-mContext.getResources().getDimensionPixelSize(R.dimen.item_card_margin_right)).setInterpolator(FloatViewAnimUtil.FLOAT_IN_INTERPOLATOR).setDuration(350).start();
                    mPeddingAnimator.add(secondCard.animate());
                    ClipboardAnaly.trackNerCardExpose(mNerEntities.get(1));
                }
            }, delay);
        }

        if (size > 2 && recommendSize > 2) {
            TaplusRecommendShrinkCard thirdCard = mNerRecommendCards.get(2);
            delay += 100;
            thirdCard.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mIsFinishing || mNerEntities.size() < 3 ) {
                        return;
                    }
                    thirdCard.setTranslationX(thirdCard.getMeasuredWidth());
                    thirdCard.setVisibility(View.VISIBLE);
                    thirdCard.animate().translationX(-mContext.getResources().getDimensionPixelSize(R.dimen.item_card_margin_right)).setInterpolator(FloatViewAnimUtil.FLOAT_IN_INTERPOLATOR).setDuration(350).start();
                    mPeddingAnimator.add(thirdCard.animate());
                    ClipboardAnaly.trackNerCardExpose(mNerEntities.get(2));
                }
            }, delay);
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                showDevicesRecommendCards();
            }
        }, delay + 100);
    }

    /**
     * Returns unless a device lookup applies and cards and devices both exist. Cards then slide in
     * at fixed delays from this call: first 100 ms, second 200 ms, third 300 ms and fourth 400 ms,
     * since delay starts at 0 and grows by 200, 100 and 100.
     */
    private void showDevicesRecommendCards() {
        if (!needGetRemoteDeviceList(mNerType)) {
            LogUtils.e(TAG, "no need show device list");
            return;
        }

        if (mDeviceRecommendCards.isEmpty() || mRemoteDevices.isEmpty()) {
            return;
        }

        int size = mDeviceRecommendCards.size();
        int deviceSize = mRemoteDevices.size();
        long delay = 0;
        TaplusRecommendShrinkCard firstCard = mDeviceRecommendCards.get(0);
        firstCard.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mIsFinishing || mRemoteDevices.size() < 1) {
                    return;
                }
                firstCard.setTranslationX(firstCard.getMeasuredWidth());
                firstCard.setVisibility(View.VISIBLE);
                firstCard.animate().translationX(-mContext.getResources().getDimensionPixelSize(R.dimen.item_card_margin_right)).setInterpolator(FloatViewAnimUtil.FLOAT_IN_INTERPOLATOR).setDuration(350).start();
                mPeddingAnimator.add(firstCard.animate());
                ClipboardAnaly.trackDeviceCardExpose(mRemoteDevices.get(0), ClipboardUtils.transferType(mNerType));
            }
        }, 100);

        if (size > 1 && deviceSize > 1) {
            TaplusRecommendShrinkCard secondCard = mDeviceRecommendCards.get(1);
            delay += 200;
            secondCard.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mIsFinishing || mRemoteDevices.size() < 2) {
                        return;
                    }
                    secondCard.setTranslationX(secondCard.getMeasuredWidth());
                    secondCard.setVisibility(View.VISIBLE);
                    secondCard.animate().translationX(-mContext.getResources().getDimensionPixelSize(R.dimen.item_card_margin_right)).setInterpolator(FloatViewAnimUtil.FLOAT_IN_INTERPOLATOR).setDuration(350).start();
                    mPeddingAnimator.add(secondCard.animate());
                    ClipboardAnaly.trackDeviceCardExpose(mRemoteDevices.get(1), ClipboardUtils.transferType(mNerType));
                }
            }, delay);
        }

        if (size > 2 && deviceSize > 2) {
            TaplusRecommendShrinkCard thirdCard = mDeviceRecommendCards.get(2);
            delay += 100;
            thirdCard.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mIsFinishing || mRemoteDevices.size() < 3) {
                        return;
                    }
                    thirdCard.setTranslationX(thirdCard.getMeasuredWidth());
                    thirdCard.setVisibility(View.VISIBLE);
                    thirdCard.animate().translationX(-mContext.getResources().getDimensionPixelSize(R.dimen.item_card_margin_right)).setInterpolator(FloatViewAnimUtil.FLOAT_IN_INTERPOLATOR).setDuration(350).start();
                    mPeddingAnimator.add(thirdCard.animate());
                    ClipboardAnaly.trackDeviceCardExpose(mRemoteDevices.get(2), ClipboardUtils.transferType(mNerType));
                }
            }, delay);
        }

        if (size > 3 && deviceSize > 3) {
            TaplusRecommendShrinkCard fourthCard = mDeviceRecommendCards.get(3);
            delay += 100;
            fourthCard.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mIsFinishing || mRemoteDevices.size() < 4) {
                        return;
                    }
                    fourthCard.setTranslationX(fourthCard.getMeasuredWidth());
                    fourthCard.setVisibility(View.VISIBLE);
                    fourthCard.animate().translationX(-mContext.getResources().getDimensionPixelSize(R.dimen.item_card_margin_right)).setInterpolator(FloatViewAnimUtil.FLOAT_IN_INTERPOLATOR).setDuration(350).start();
                    mPeddingAnimator.add(fourthCard.animate());
                    ClipboardAnaly.trackDeviceCardExpose(mRemoteDevices.get(3), ClipboardUtils.transferType(mNerType));
                }
            }, delay);
        }
    }

    /**
     * The device list is wanted only when the link feature is on, the ROM is not lite and the
     * entity type is neither 0 nor 4; onNerReady and showDevicesRecommendCards both use this test.
     */
    private boolean needGetRemoteDeviceList(int type) {
        if (!MiLinkUtil.INSTANCE.miLinkIsOpen(mContext)) {
            return false;
        }

        if (App.isMiuiLiteRom()) {
            return false;
        }

        if (type == 0 || type == 4) {
            LogUtils.i(TAG, "no need to get device, type = " + type);
            return false;
        }

        return true;
    }


    /**
     * Starts from RecommendAnaly's parameters for the card and adds the stored reveal time, module
     * and page; the put calls assume the returned map accepts new keys.
     */
    private void trackRecommendCardExpose(TextRecommendationInfo info) {
        Map params = RecommendAnaly.getParams(info, false, false, mIsClipboardView);
        params.put("rtime", mStartDuration);
        params.put("module_type", "recommend");
        params.put("page_type", "start_floating");
        params.put("removesend", false);
        params.put("tip", "66.2.1.1.1044");

        LogUtils.d(TAG, "trackRecommendCardExpose params = " + params);
        Analy.track("G_EXPOSE", params);
    }

    /**
     * Uses RecommendAnaly's click variant of the parameters, without rtime.
     */
    private void trackRecommendCardClick(TextRecommendationInfo info) {
        Map params = RecommendAnaly.getParams(info, true, false, mIsClipboardView);
        params.put("module_type", "recommend");
        params.put("page_type", "start_floating");
        params.put("removesend", false);
        params.put("tip", "66.2.1.1.1051");
        LogUtils.d(TAG, "trackRecommendCardClick params = " + params);
        Analy.track("G_CLICK", params);
    }

    /**
     * The tip depends on the module type, and a null type falls to the image branch because
     * TextUtils.equals(null, "nerwords") is false.
     */
    private void trackRecognitionCardExpose(String moduleType) {
        Map<String, Object> params = new HashMap<>();
        params.put("has_recommend", mHasRecommendCard);
        params.put("rtime", mStartDuration);
        params.put("module_type", moduleType);
        params.put("removesend", false);
        params.put("page_type", "start_floating");
        params.put("tip", TextUtils.equals(moduleType, "nerwords") ? "66.2.2.1.1046" : "66.2.4.1.2560");

        Analy.track("G_EXPOSE", params);
    }

    private void trackRecognitionCardClick(String moduleType) {
        Map<String, Object> params = new HashMap<>();
        params.put("has_recommend", mHasRecommendCard);
        params.put("module_type", moduleType);
        params.put("page_type", "start_floating");
        params.put("removesend", false);
        params.put("tip", TextUtils.equals(moduleType, "nerwords") ? "66.2.2.1.1052" : "66.2.4.1.2561");

        Analy.track("G_CLICK", params);
    }

    /**
     * Disposes OCR, removes every listener registered in createFloatView and unbinds when a
     * binding was made. It then resets the ready flags and clears the data and card lists, so no
     * later path draws stale content.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (null != mOcrDisposable && !mOcrDisposable.isDisposed()) {
            mOcrDisposable.dispose();
        }
        RecommendationMonitor.removeSegmentReadyListener(this);
        RecommendationMonitor.removeDetailReadyListener(this);
        ClipboardMonitor.removeDeviceReadyListener();
        ClipboardMonitor.removeNerReadyListener();
        ClipboardMonitor.removeCopyRecommendListener();
        EventBus.getDefault().unregister(this);
        if (mContinuityConnection != null) {
            mContext.unbindService(mContinuityConnection);
            mContinuityConnection = null;
        }

        mIsSegmentReady = false;
        mIsViewStubInflated = false;
        mIsNerReady = false;
        mIsDeviceReady = false;

        mPeddingAnimator.clear();
        mRecommends.clear();
        mRecommendCards.clear();
        mNerEntities.clear();
        mRemoteDevices.clear();
        mPeddingAnimator.clear();
        mNerRecommendCards.clear();
    }

    /**
     * Only events for the same context hash count, and only cancel events from another sender hide
     * this view. That lets this view post a quit event in dispatchTouchEvent without dismissing
     * itself.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TaplusQuitFloatViewEvent event) {
        if (event == null || event.getHashcode() != mMainView.getContext().hashCode()) {
            return;
        }
        // ignore event from self
        if (event.isCancel() && !TextUtils.equals(event.getFrom(), "TaplusSplashFloatView")) {
            LogUtils.i(TAG, "hideSplashFloatView by TaplusQuitFloatViewEvent");
            hideSplashFloatView(true);
        }
    }

    /**
     * Only the key-up of back dismisses, so the down and up of one press act once; it reports a
     * back quit and cancels the task.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !mIsFinishing) {
            trackQuitByDefault("back");
            LogUtils.i(TAG, "hideSplashFloatView by dispatchKeyEvent");
            hideSplashFloatView(true);
            return true;
        }
        return false;
    }

    /**
     * Returning false leaves touches to the dispatch and intercept overrides below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * On ACTION_DOWN the raw Y is stored and a quit event is posted for other float views.
     * ACTION_OUTSIDE dismisses. A move beyond the touch slop drags the window: a down 40 px into
     * the view at raw Y 700, moved to raw Y 760, sets the window y to 720.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() != MotionEvent.ACTION_OUTSIDE && ev.getAction() == MotionEvent.ACTION_DOWN && !mIsFinishing) {
            yDown = ev.getRawY();
            LogUtils.i(TAG, "send TaplusQuitFloatViewEvent by dispatchTouchEvent");
            EventBus.getDefault().post(new TaplusQuitFloatViewEvent(true, mContext.hashCode(), "TaplusSplashFloatView"));
        }
        if (ev.getAction() == MotionEvent.ACTION_OUTSIDE && !mIsFinishing) {
            trackQuitByDefault("touch");
            LogUtils.i(TAG, "hideSplashFloatView by dispatchTouchEvent");
            hideSplashFloatView(true);
            return true;
        }

        if (ev.getAction() == MotionEvent.ACTION_MOVE && !mIsFinishing) {
            int scaledTouchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
            if (Math.abs(ev.getRawY() - yDown) > scaledTouchSlop) {
                wmParams.y = (int) ev.getRawY() - height;
                updateViewLayout();
                isMoved = true;
                return  true;
            }
        }
        return false;
    }

    /**
     * Stores the finger's Y within the view on ACTION_DOWN for drag offsets. The ACTION_UP ending
     * a drag is intercepted so no child card receives it as a click.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && !mIsFinishing) {
            height = (int) event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_UP && !mIsFinishing) {
            if (isMoved) {
                isMoved = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Reports a default quit with its source. While loading it uses the loading tip and module
     * with no page type; otherwise it uses the floating tip and page. rtime counts from Analy's
     * start time.
     */
    public void trackQuitByDefault(String from) {
        String action = "default";
        String toast = "";
        String pageType = "";
        String moudleType = "";
        int cardCount = -1;
        String cropMode = null;
        String tip;
        String autoHide = null;
        long rtime = System.currentTimeMillis() - Analy.getStartTime();
        boolean hasCopy = false;
        if (mIsLoading) {
            tip = "66.0.0.0.2634";
            moudleType = "loading";
        } else {
            tip = "66.2.0.1.1065";
            pageType = "start_floating";
        }
        Analy.trackQuitEvent(action, toast, pageType, cardCount, cropMode, tip, from, moudleType, rtime, hasCopy, autoHide);
    }
}
