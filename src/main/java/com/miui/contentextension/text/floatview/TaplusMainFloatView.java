/*
 * Shows a full-screen translucent overlay window that holds a recognition card, a horizontal
 * recommendation list and, on devices that report double-press support, a captured screenshot with
 * a movable selection frame. createFloatView sets the window parameters, inflates the views, adds
 * the window and registers with RecommendationMonitor and EventBus; onDestroy removes those
 * registrations. Segment results go to the recognition card. Detail results and query results go
 * through updateRecommendCards, which refills the adapter and sets mHasRecommend. A press on the
 * screenshot shrinks the card group, and a release that moves the frame schedules an image refresh
 * and a re-expand. mSmallMode and mMoveRefresh are shared state that the analytics calls read.
 */
package com.miui.contentextension.text.floatview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.contentextension.R;
import com.miui.contentextension.analy.Analy;
import com.miui.contentextension.data.cms.ConfigDataKVPref;
import com.miui.contentextension.data.recognition.QueryRecommend;
import com.miui.contentextension.data.recognition.TextRecommendationInfo;
import com.miui.contentextension.data.recognition.WordBean;
import com.miui.contentextension.screenshot.partial.PartialScreenshotView;
import com.miui.contentextension.screenshot.partial.RectFactory;
import com.miui.contentextension.screenshot.partial.ShapeFactory;
import com.miui.contentextension.screenshot.partial.TouchAreaEnum;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.text.RecommendationMonitor;
import com.miui.contentextension.text.TaplusSegmentEvent;
import com.miui.contentextension.text.TaplusServiceCancelEvent;
import com.miui.contentextension.text.adapter.TaplusRecommendAdapter;
import com.miui.contentextension.text.cardview.TaplusRecognitionExpandedCard;
import com.miui.contentextension.utils.ContentCatcherUtil;
import com.miui.contentextension.utils.DeviceConfig;
import com.miui.contentextension.utils.DisplayCaptureUtils;
import com.miui.contentextension.utils.DisposableHelper;
import com.miui.contentextension.utils.FloatViewAnimUtil;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.SystemBarUtil;
import com.miui.contentextension.view.SessionRelativeLayout;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import miuix.animation.Folme;
import miuix.animation.base.AnimConfig;
import miuix.animation.listener.TransitionListener;
import miuix.animation.property.ViewProperty;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the segment and detail callbacks of RecommendationMonitor and the event listener of
 * the SessionRelativeLayout root, so results and key and touch events from the root all arrive in
 * this class.
 */
public class TaplusMainFloatView extends BaseFloatView
        implements RecommendationMonitor.OnSegmentReadyListener,
        RecommendationMonitor.OnDetailReadyListener,
        SessionRelativeLayout.IEventListener {
    private static final String TAG = "Taplus.TaplusMainFloatView";

    /**
     * True when the last list passed to updateRecommendCards was non-empty;
     * isEventOutTrueFloatView uses it to choose which view's top counts as the panel edge.
     */
    private boolean mHasRecommend;
    /**
     * Set by shrinkFloatView and cleared by expandFloatView; it picks the start offset and
     * duration of the hide animation and the screen type reported in quit events.
     */
    private boolean mSmallMode;

    private View mMainBg;
    private TaplusMainGroupView mMainCardGroup;
    private PartialScreenshotView mScreenshotView;
    private TaplusRecommendAdapter mRecommendAdapter;
    private TaplusRecognitionExpandedCard mRecognitionCard;
    private miuix.recyclerview.widget.RecyclerView mRecommendList;
    private View mRecognitionAttachments;
    private View mIconDrag;

    /**
     * The shadow height switches between the two dimensions below in setRecommendListVisibility,
     * depending on whether the list is shown.
     */
    private View mShadow;
    private int mShadowHeightNoRec;
    private int mShadowHeightWithRec;

    /**
     * Full-screen capture with the navigation bar area cropped off. It is the background of the
     * screenshot view and the source of every partial bitmap, and it stays null if the capture
     * failed.
     */
    private Bitmap mScreenShot;
    /**
     * Frame last picked on the screenshot, in screen pixels. focusScreenCaptureView sets its first
     * value and each ACTION_UP replaces it; the next release compares against it to decide whether
     * the frame moved.
     */
    public Rect mPickedRect;
    /**
     * Copy of the latest detail results, shown again when the selection becomes empty or a segment
     * event asks for the cache.
     */
    private List<TextRecommendationInfo> mCacheRecommends = new ArrayList<>();

    /**
     * Assigned only inside the runnable posted by showMainFloat; the screenshot touch listener
     * calls it, so it has to be assigned before the first touch.
     */
    private ShapeFactory mShapeFactory;
    /**
     * Becomes true when a moved frame triggers a refresh and is not reset anywhere in this class;
     * every tracking call receives it.
     */
    private boolean mMoveRefresh;

    /**
     * Evaluated once at construction; decides whether the screenshot layer, its attachments and
     * the shape factory are set up at all.
     */
    private final boolean mSupportPartialScreenshot = ContentCatcherUtil.isCatcherSupportDoublePress(mContext);

    public TaplusMainFloatView(Context context, TextContentExtensionService service) {
        super(context, service);
    }

    /**
     * Window parameters must be set before addToWindow, and the views must exist before the
     * listeners are registered, because the callbacks use mRecognitionCard and mRecommendList. The
     * isRegistered check keeps a repeated call from registering twice with EventBus.
     */
    public void createFloatView() {
        initWindow();
        initView();
        addToWindow();
        RecommendationMonitor.addSegmentReadyListener(this);
        RecommendationMonitor.addDetailReadyListener(this);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Full-screen translucent overlay anchored at the bottom start corner. FLAG_NOT_TOUCH_MODAL
     * lets touches outside the window reach the windows behind it, and FLAG_WATCH_OUTSIDE_TOUCH
     * still reports them as ACTION_OUTSIDE. With windowAnimations set to 0, only the view
     * animators in this class animate entry and exit.
     */
    private void initWindow() {
        wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        wmParams.format = PixelFormat.TRANSLUCENT;
        wmParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        wmParams.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        wmParams.gravity = Gravity.START | Gravity.BOTTOM;
        wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        wmParams.windowAnimations = 0;
        wmParams.x = 0;
        wmParams.y = 0;
        wmParams.setTitle("TaplusMainFloatView");
    }

    /**
     * Moves the card group down by the recognition card's height less the size_179 dimension. For
     * example, a 900 px card with size_179 at 500 px shifts the group by 400 px.
     */
    public void shrinkFloatView() {
        Folme.useAt(mMainCardGroup)
                .state()
                .to(ViewProperty.TRANSLATION_Y, mRecognitionCard.getHeight()
                        - mContext.getResources().getDimensionPixelSize(R.dimen.size_179));
        // With no visible list, the drag icon shows at once. Otherwise the list fades out over 150
        // ms, and it is hidden and the icon shown only when the fade completes.
        if (mRecommendList == null || mRecommendList.getVisibility() != View.VISIBLE) {
            mIconDrag.setVisibility(View.VISIBLE);
            setRecommendListVisibility(false);
        } else {
            Folme.useAt(mRecommendList).state().to(ViewProperty.ALPHA, 0,
                    new AnimConfig().setEase(-1, 150).addListeners(new TransitionListener() {
                        @Override
                        public void onBegin(Object toTag) {
                            // Attachments and shadow drop to zero alpha at the start of the fade
                            // and are animated back in on completion.
                            Folme.useAt(mRecognitionAttachments).state().setTo(ViewProperty.ALPHA, 0);
                            Folme.useAt(mShadow).state().setTo(ViewProperty.ALPHA, 0);
                        }

                        @Override
                        public void onComplete(Object toTag) {
                            setRecommendListVisibility(false);
                            // Alpha goes back to 1 after hiding, so the list is not left
                            // transparent for its next show.
                            mRecommendList.setAlpha(1);
                            mIconDrag.setVisibility(View.VISIBLE);
                            Folme.useAt(mRecognitionAttachments).state().to(ViewProperty.ALPHA, 1)
                                    .setConfig(new AnimConfig().setEase(-1, 200));
                            // The shadow fades in over 200 ms after a 300 ms delay, so it appears
                            // after the attachments.
                            Folme.useAt(mShadow).state().to(ViewProperty.ALPHA, 1)
                                    .setConfig(new AnimConfig().setEase(-1, 200).setDelay(300));
                        }
                    }));
        }
        // Operator controls are disabled while the view is shrunk; expandFloatView turns them back
        // on unless it is called with isFirstScreenshot.
        mSmallMode = true;
        trackViewChangedEvent("G_SHRINK");
        mRecognitionCard.setOperatorEnable(false);
    }

    /**
     * isFirstScreenshot is true when the call comes from the move-refresh runnable; in that case
     * the card's operator controls stay disabled.
     */
    public void expandFloatView(boolean isFirstScreenshot) {
        Folme.useAt(mMainCardGroup)
                .state()
                .to(ViewProperty.TRANSLATION_Y, 0);
        // The list and attachments fade in over 150 ms only when there are recommendations and the
        // card is in text mode.
        if (needShowRecommendList()) {
            setRecommendListVisibility(true);
            Folme.useAt(mRecommendList).state().setTo(ViewProperty.ALPHA, 0)
                    .to(ViewProperty.ALPHA, 1, new AnimConfig().setEase(-1, 150));
            Folme.useAt(mRecognitionAttachments).state().setTo(ViewProperty.ALPHA, 0)
                    .to(ViewProperty.ALPHA, 1).setConfig(new AnimConfig().setEase(-1, 150));
        }
        mIconDrag.setVisibility(View.GONE);
        mSmallMode = false;
        trackViewChangedEvent("G_EXPAND");
        if (!isFirstScreenshot) {
            mRecognitionCard.setOperatorEnable(true);
        }
    }

    /**
     * True only when the list exists, the adapter has at least one item and the card is in text
     * mode.
     */
    public boolean needShowRecommendList() {
        return mRecommendList != null && mRecommendAdapter.getItemCount() > 0 && mRecognitionCard.isCurrentInTextMode();
    }

    /**
     * The main view starts INVISIBLE and the background starts at alpha 0; showMainFloat later
     * reveals both. The list starts hidden and is shown once results arrive.
     */
    private void initView() {
        // Inflated without a parent. The cast that follows requires the layout's root to be a
        // SessionRelativeLayout, which forwards key and touch events to this class.
        mMainView = LayoutInflater.from(mContext).inflate(R.layout.float_view_taplus_main, null);
        ((SessionRelativeLayout) mMainView).setListener(this);
        mMainView.setVisibility(View.INVISIBLE);

        mMainBg = mMainView.findViewById(R.id.main_float_view_bg);
        mMainBg.setAlpha(0f);
        mMainCardGroup = mMainView.findViewById(R.id.main_card_group);
        mMainCardGroup.setMainFloatView(this);

        mScreenshotView = mMainView.findViewById(R.id.screen_capture_layout);
        mRecognitionAttachments = mMainView.findViewById(R.id.recognition_attachment);
        mIconDrag = mMainView.findViewById(R.id.icon_drag_arrow);
        mShadow = mMainView.findViewById(R.id.recognition_shadow);

        mShadowHeightNoRec = mContext.getResources()
                .getDimensionPixelSize(R.dimen.card_recognition_no_recommend_shadow_height);
        mShadowHeightWithRec = mContext.getResources()
                .getDimensionPixelSize(R.dimen.card_recognition_with_recommend_shadow_height);

        mRecommendList = mMainView.findViewById(R.id.recommend_list);
        setRecommendListVisibility(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecommendList.setLayoutManager(layoutManager);
        mRecommendAdapter = new TaplusRecommendAdapter();
        mRecommendList.setAdapter(mRecommendAdapter);
        // The scroll listener keeps the adapter's set of exposed cards up to date while the list
        // scrolls.
        mRecommendList.addOnScrollListener(mOnScrollListener);

        mRecognitionCard = mMainView.findViewById(R.id.recognition_card);
        mRecognitionCard.setMainFloatView(this);
        // Runs last because it uses mScreenshotView, mRecognitionAttachments and the close icon,
        // which are all looked up above.
        prepareScreen();
    }

    /**
     * Order matters: captureScreenshot fills mScreenShot, focusScreenCaptureView sets the first
     * mPickedRect, and initScreenshotView uses mScreenShot as the background. Without support,
     * both the screenshot and the attachments are removed from layout.
     */
    private void prepareScreen() {
        if (mSupportPartialScreenshot) {
            mScreenshotView.setVisibility(View.VISIBLE);
            mRecognitionAttachments.setVisibility(View.VISIBLE);
            mMainView.findViewById(R.id.icon_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogUtils.e(TAG, "quitByDefault by click close icon");
                    mService.quitByDefault("close_button", true, false);
                }
            });
            captureScreenshot();
            focusScreenCaptureView();
            initScreenshotView();
        } else {
            mScreenshotView.setVisibility(View.GONE);
            mRecognitionAttachments.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing before the list exists. The shadow height follows the list:
     * mShadowHeightWithRec when the list is visible, mShadowHeightNoRec when it is gone.
     */
    public void setRecommendListVisibility(boolean visibility) {
        if (mRecommendList == null) {
            return;
        }
        LogUtils.v(TAG, "setRecommendListVisibility: " + visibility);
        if (visibility) {
            mRecommendList.setVisibility(View.VISIBLE);
            if (mShadow != null) {
                mShadow.getLayoutParams().height = mShadowHeightWithRec;
                mShadow.requestLayout();
            }
        } else {
            mRecommendList.setVisibility(View.GONE);
            if (mShadow != null) {
                mShadow.getLayoutParams().height = mShadowHeightNoRec;
                mShadow.requestLayout();
            }
        }
    }

    /**
     * Puts the captured screenshot behind the selection frame and sends every touch on it to
     * mShapeFactory before handling press and release.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initScreenshotView() {
        BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), mScreenShot);
        mScreenshotView.setBackground(drawable);
        mScreenshotView.setOnTouchListener(new View.OnTouchListener() {
            // Posted 800 ms after a release that moved the frame. It clears the recommendations,
            // refreshes the card image and expands again. A new ACTION_DOWN removes it, so a
            // refresh runs only when the frame stays untouched for 800 ms.
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mMoveRefresh = true;
                    mRecommendAdapter.clearRecommendInfos();
                    mRecognitionCard.doRefreshImage(true, true);
                    expandFloatView(true);
                }
            };

            // True only when both rects exist and some edge moved by more than 10 px. For example,
            // left going from 100 to 108 with the other edges unchanged gives false, and 100 to
            // 115 gives true. A null old rect counts as unchanged.
            private boolean isPartialScreenChanged(Rect oldRect, Rect newRect) {
                return oldRect != null && newRect != null &&
                        (Math.abs(oldRect.left - newRect.left) > 10 ||
                        Math.abs(oldRect.top - newRect.top) > 10 ||
                        Math.abs(oldRect.right - newRect.right) > 10 ||
                        Math.abs(oldRect.bottom - newRect.bottom) > 10);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The shape factory handles the drag itself first, and its return value is what
                // this listener returns.
                boolean result = mShapeFactory.onTouch(v, event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        LogUtils.v(TAG, "action up");
                        // On every release the cropped bitmap is handed to the service, whether or
                        // not the frame moved.
                        Bitmap bitmap = mShapeFactory.getPartialBitmap(mScreenShot);
                        LogUtils.i(TAG, "initScreenshotView: " + bitmap);
                        TextContentExtensionService.setBitmap(bitmap);
                        // A release outside the frame bounds never schedules a refresh.
                        boolean actionOutside = (mShapeFactory.getTouchAreaState() == TouchAreaEnum.OUT_OF_BOUNDS);
                        Rect newRect = mShapeFactory.getTrimmingFrame();
                        boolean partialChanged = isPartialScreenChanged(mPickedRect, newRect);
                        LogUtils.i(TAG, "onTouch: touchInside = " + !actionOutside + ", partialChanged = " + partialChanged);
                        if (!actionOutside && partialChanged) {
                            mMainCardGroup.postDelayed(runnable, 800);
                            trackViewChangedEvent("G_MOVE");
                        }
                        // The new frame is stored even when no refresh was scheduled, so the next
                        // release compares against the latest position.
                        mPickedRect = new Rect(newRect);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        LogUtils.v(TAG, "action down");
                        // Any press shrinks the view and cancels a refresh left pending by an
                        // earlier release.
                        shrinkFloatView();
                        mMainCardGroup.removeCallbacks(runnable);
                        break;
                    default:
                        break;
                }
                return result;
            }
        });
    }

    /**
     * Copies the capture into an immutable ARGB_8888 bitmap, recycles the original and then crops
     * the bottom. With a 2400 px tall capture, a 130 px bar (over 100) keeps 2270 px plus
     * nav_bar_height_offset_1, and a 48 px bar keeps 2352 px plus nav_bar_height_offset_2.
     * Math.min keeps the height within the bitmap.
     */
    private void captureScreenshot() {
        Bitmap fullScreenshot = DisplayCaptureUtils.getFullScreenshot(mContext.getApplicationContext());
        mScreenShot = fullScreenshot;
        // When the capture fails, mScreenShot stays null and no crop is done.
        if (fullScreenshot == null) {
            LogUtils.w(TAG, "captureScreenshot: screenshot is null");
            return;
        }
        mScreenShot = fullScreenshot.copy(Bitmap.Config.ARGB_8888, false);
        fullScreenshot.recycle();
        // Marks the bitmap as opaque, and prepareToDraw asks the framework to build its drawing
        // caches ahead of use.
        mScreenShot.setHasAlpha(false);
        mScreenShot.prepareToDraw();
        int navBarHeight = SystemBarUtil.getNavBarHeight(mContext);
        LogUtils.i(TAG, "captureScreenshot: nav bar height = " + navBarHeight);
        if (navBarHeight != 0) {
            int navBarOffset = mContext.getResources().getDimensionPixelOffset(R.dimen.nav_bar_height_offset_1);
            int navBarOffset2 = mContext.getResources().getDimensionPixelOffset(R.dimen.nav_bar_height_offset_2);
            int navBarEndPosition = navBarHeight > 100 ? mScreenShot.getHeight() - navBarHeight + navBarOffset :
                    navBarOffset2 + (mScreenShot.getHeight() - navBarHeight);
            mScreenShot = Bitmap.createBitmap(mScreenShot, 0, 0, mScreenShot.getWidth(),
                    Math.min(mScreenShot.getHeight(), navBarEndPosition));
        }
    }

    /**
     * Chooses the first frame. It uses the service's content rect when that rect is at most 1000
     * px tall; otherwise it builds a rect from the touch points, and with no points it uses a
     * default 250 px square.
     */
    private void focusScreenCaptureView() {
        Rect contentRect = mService.getContentRect();
        if (contentRect != null && Math.abs(contentRect.bottom - contentRect.top) > 1000) {
            contentRect = null;
        }
        LogUtils.i(TAG, "focusScreenCaptureView: rect = " + contentRect);
        if (contentRect == null) {
            PointF p1 = mService.getFirstTouchPoint();
            PointF p2 = mService.getSecondTouchPoint();
            LogUtils.i(TAG, "focusScreenCaptureView: first = " + p1 + ", second = " + p2);
            // A first point with no second point, or with a second point at (0,0), counts as a
            // single press. It gives a 250 px square centred on that point, e.g. (500,800) gives
            // (375,675)-(625,925).
            if (p1 != null && !(p2 != null && (p2.x != 0 || p2.y != 0))) {
                LogUtils.i(TAG, "focusScreenCaptureView: single press, " + p1);
                contentRect = new Rect((int) (p1.x - 125), (int) (p1.y - 125),
                        (int) (p1.x + 125), (int) (p1.y + 125));
            } else if (p1 != null) {
                int width = (int) Math.abs(p2.x - p1.x);
                int height = (int) Math.abs(p2.y - p1.y);
                int left = (int) Math.min(p2.x, p1.x);
                int top = (int) Math.min(p2.y, p1.y);
                contentRect = new Rect(left, top, Math.max(250, width) + left, Math.max(250, height) + top);
            } else {
                // With no touch point, the top-left corner sits 50 px left of the horizontal
                // centre and 50 px above one third of the height. On a 1080x2400 screen that gives
                // (490,750)-(740,1000).
                int lc = (int) (DeviceConfig.getScreenWidth() / 2.0f - 50);
                int tc = (int) (DeviceConfig.getScreenHeight() / 3.0f - 50);
                contentRect = new Rect(lc, tc, lc + 250, tc + 250);
            }
        }
        LogUtils.i(TAG, "focusScreenCaptureView: rect = " + contentRect);
        mPickedRect = contentRect;
    }

    /**
     * Runs only while no partial bitmap is set. It cuts one from the frame RectFactory currently
     * holds, then refreshes the card image using the service's other-mode flag.
     */
    private void initImageCard() {
        if (TextContentExtensionService.getBitmap() == null) {
            TextContentExtensionService.setBitmap(RectFactory.getInstance().getPartialBitmap(mScreenShot));
            boolean otherMode = TextContentExtensionService.isOtherMode();
            mRecognitionCard.doRefreshImage(otherMode, false);
        }
    }

    /**
     * The work is posted to the card group so that its measured height is known. The group starts
     * translated fully down and slides up over 350 ms while the background fades in.
     */
    public void showMainFloat(boolean switchRecognition) {
        mRecognitionCard.doSwitchRecognition(switchRecognition);
        mMainCardGroup.post(new Runnable() {
            @Override
            public void run() {
                mMainCardGroup.setTranslationY(mMainCardGroup.getMeasuredHeight());
                mMainView.setVisibility(View.VISIBLE);

                if (mSupportPartialScreenshot) {
                    // The shape factory is reset and given mPickedRect before initImageCard,
                    // because the partial bitmap is cut from the frame it holds.
                    mShapeFactory = RectFactory.getInstance();
                    mShapeFactory.clear(mScreenshotView);
                    mShapeFactory.notifyShapeChanged(mPickedRect, mScreenshotView);
                    initImageCard();
                }

                mMainView.setVisibility(View.VISIBLE);
                mMainCardGroup.setTranslationY(mMainCardGroup.getMeasuredHeight());
                mMainCardGroup.animate()
                        .translationY(0)
                        .setInterpolator(FloatViewAnimUtil.FLOAT_IN_INTERPOLATOR)
                        .setDuration(350)
                        .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                // The value of a ViewPropertyAnimator's animator runs from 0 to 1,
                                // so the background alpha goes from 0 to 0.3.
                                if (animation.getAnimatedValue() instanceof Float) {
                                    Float percent = (Float) animation.getAnimatedValue();
                                    mMainBg.setAlpha(0.3f * percent);
                                }
                            }
                        }).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // End values are set explicitly. Exposure is tracked and the
                                // splash view destroyed only once the panel is fully in place.
                                mMainBg.setAlpha(0.3f);
                                mMainCardGroup.setTranslationY(0);
                                mRecommendAdapter.trackRecommendView(mMoveRefresh);
                                mRecognitionCard.trackRecognitionView(mMoveRefresh);
                                mRecognitionCard.trackCurRecognitionExpose(mMoveRefresh);
                                mRecommendAdapter.uploadExposingItems(mMoveRefresh);
                                mService.destroySplashFloatView();
                            }
                        }).start();
            }
        });
    }

    /**
     * mIsFinishing keeps the exit from running twice. It is not reset here, so after the first
     * call the back and outside-touch handlers stop acting.
     */
    public void hideMainFloatView() {
        LogUtils.i(TAG, "main floatview, hideMainFloatView: finishing:" + mIsFinishing);
        if (mIsFinishing) {
            return;
        }
        mIsFinishing = true;
        mMainCardGroup.post(new Runnable() {
            @Override
            public void run() {
                // The start offset matches the current state: the measured height less size_179
                // when shrunk, 0 when expanded. For example, a 1000 px group with size_179 at 500
                // px starts at 500 px.
                mMainCardGroup.setTranslationY(mSmallMode ? (mMainCardGroup.getMeasuredHeight() -
                        mContext.getResources().getDimensionPixelSize(R.dimen.size_179)) : 0);
                // Slides the group fully down in 100 ms when shrunk or 200 ms when expanded.
                mMainCardGroup.animate()
                        .translationY(mMainCardGroup.getMeasuredHeight())
                        .setInterpolator(FloatViewAnimUtil.FLOAT_OUT_INTERPOLATOR)
                        .setDuration(mSmallMode ? 100 : 200)
                        .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                if (animation.getAnimatedValue() instanceof Float) {
                                    Float percent = (Float) animation.getAnimatedValue();
                                    // The same fraction fades the background from 0.3 to 0 and the
                                    // screenshot from 1 to 0.
                                    mMainBg.setAlpha(0.3f * (1 - percent));
                                    if (mScreenshotView != null) {
                                        mScreenshotView.setAlpha(1 - percent);
                                    }
                                }
                            }
                        }).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                LogUtils.d(TAG, "onAnimationEnd: " + animation);
                                mMainView.setVisibility(View.INVISIBLE);
                                LogUtils.i(TAG, "main floatview, cancel task from hideMainFloatView");
                                // The service task is cancelled only after the exit animation has
                                // ended and the view is invisible.
                                mService.cancelTask();
                            }
                        }).start();
            }
        });
    }

    /**
     * Removes the monitor and EventBus registrations made in createFloatView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        RecommendationMonitor.removeSegmentReadyListener(this);
        RecommendationMonitor.removeDetailReadyListener(this);
        EventBus.getDefault().unregister(this);
    }

    /**
     * The card is updated first, then an accessibility announcement is made if the service is in
     * text mode.
     */
    @Override
    public void onSegmentReady(ArrayList<WordBean> wordList, boolean updateCache) {
        LogUtils.v(TAG, "onSegmentReady: track g_expose");
        mRecognitionCard.updateSegments(wordList, updateCache);
        talkBackForTextIfNeed(wordList);
    }

    /**
     * Announces the recognized-words label, a comma, and the words joined together; nothing is
     * announced for a null or empty list or outside text mode.
     */
    private void talkBackForTextIfNeed(List<WordBean> wordList) {
        if (TextContentExtensionService.isTextMode() && wordList != null && wordList.size() > 0){
            mRecognitionCard.announceForAccessibility(mContext.getString(R.string.text_recognized_words_accessibility) + "," + getAllWords(wordList));
        }
    }

    /**
     * Joins the words with no separator, e.g. "a" and "b" give "ab"; an empty list gives an empty
     * string.
     */
    public String getAllWords(List<WordBean> words) {
        StringBuilder builder = new StringBuilder();
        for (WordBean wordBean : words) {
            builder.append(wordBean.getWord());
        }
        return builder.toString();
    }

    /**
     * A copy of the results is kept before they are shown, so a later segment event can restore
     * them.
     */
    @Override
    public void onDetailReady(ArrayList<TextRecommendationInfo> infos) {
        mCacheRecommends.clear();
        mCacheRecommends.addAll(infos);
        updateRecommendCards(infos, true);
    }

    /**
     * Acts on back only on key release, and consumes it only when the view is not already
     * finishing. Other keys, and back while finishing, return false.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            if (!mIsFinishing) {
                trackQuitByDefault("back");
                hideMainFloatView();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false, so the root layout never claims touches itself.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Tap-outside dismissal applies only on devices without double-press support. Returns true
     * only when this call starts the hide.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!ContentCatcherUtil.isCatcherSupportDoublePress(mContext)) {
            if (isEventOutTrueFloatView(event)) {
                if (!mIsFinishing) {
                    trackQuitByDefault("touch");
                    hideMainFloatView();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only an ACTION_DOWN above the panel counts. With recommendations, the edge is the list's top
     * less avoid_touch_mistake_height: a list at y=1500 with a 60 px margin counts touches above
     * y=1440. Without recommendations, the edge is the recognition card's top.
     */
    private boolean isEventOutTrueFloatView(MotionEvent event) {
        boolean isEventOut = false;
        int[] location = new int[2];
        if (mHasRecommend) {
            mRecommendList.getLocationOnScreen(location);
            int avoidTouchMistakeHeight = mContext.getResources()
                    .getDimensionPixelSize(R.dimen.avoid_touch_mistake_height);
            if (location[1] - avoidTouchMistakeHeight > event.getRawY()
                    && event.getAction() == MotionEvent.ACTION_DOWN) {
                isEventOut = true;
            }
        } else {
            mRecognitionCard.getLocationOnScreen(location);
            if (location[1] > event.getRawY()
                    && event.getAction() == MotionEvent.ACTION_DOWN) {
                isEventOut = true;
            }
        }
        return isEventOut;
    }

    /**
     * Events whose hash differs from this view's context hash are ignored, so only events for this
     * window apply. An empty selection or a cache request shows the cached details without
     * tracking; otherwise recommendations are queried for the selected words.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TaplusSegmentEvent event) {
        if (event == null || event.getHashCode() != mMainView.getContext().hashCode()) {
            return;
        }
        String selectedWords = mRecognitionCard.getSelectedWordsWithBlank();
        if (TextUtils.isEmpty(selectedWords) || event.isUpdateCache()) {
            updateRecommendCards(mCacheRecommends, false);
        } else {
            refreshQueryRecommends(selectedWords, event.getReSelectedWay());
        }
    }

    /**
     * Each subscription is handed to DisposableHelper. Each result item is marked as reselected,
     * with the given way, before display. Errors are dropped, so the list keeps whatever it showed
     * before.
     */
    private void refreshQueryRecommends(String selectedWords, String reSelectedWay) {
        QueryRecommend.doQueryRecommend(selectedWords, new Observer<List<TextRecommendationInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {
                DisposableHelper.getInstance().add(d);
            }

            @Override
            public void onNext(List<TextRecommendationInfo> data) {
                if (data == null) {
                    return;
                }
                for (TextRecommendationInfo info : data) {
                    info.setReselected(true);
                    info.setReselectedWay(reSelectedWay);
                }
                updateRecommendCards(data, true);
            }

            @Override
            public void onError(Throwable e) {
                //ignore
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * The layout animation is set before the adapter update and scheduled after it, so the new
     * cards animate in. Exposure from the previous list is cleared first. An empty list hides the
     * list view and sets mHasRecommend to false.
     */
    private void updateRecommendCards(List<TextRecommendationInfo> infos, boolean needTrack) {
        LayoutAnimationController animationController = AnimationUtils.loadLayoutAnimation(
                mContext, R.anim.layout_animation_recommend_card);
        setRecommendListVisibility(!infos.isEmpty());
        mRecommendList.setLayoutAnimation(animationController);
        mRecommendAdapter.clearExposingItems();
        mRecommendAdapter.updateRecommendInfos(infos);
        mRecommendList.scheduleLayoutAnimation();

        // Tracking is posted so it runs after the list has laid out the new items. It runs only
        // when needTrack is set and the card has already refreshed.
        mRecommendList.post(new Runnable() {
            @Override
            public void run() {
                if (needTrack && mRecognitionCard.hasRefreshed()) {
                    mRecommendAdapter.trackRecommendView(mMoveRefresh);
                    mRecommendAdapter.uploadExposingItems(mMoveRefresh);
                }
            }
        });
        mRecognitionCard.setHasRecommend(!infos.isEmpty());
        mHasRecommend = !infos.isEmpty();
    }

    /**
     * Acts only on cancel events for this window's context. It starts the hide, then reports the
     * quit with a page code chosen by mode; the click_recommend quit type overrides that code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TaplusServiceCancelEvent event) {
        if (event == null
                || event.getHashcode() != mMainView.getContext().hashCode()
                || !event.isCancel()) {
            return;
        }
        hideMainFloatView();

        String pageCode = mRecognitionCard.isCurrentInTextMode() ? "66.3.2.1.1059" : "66.3.4.1.2638";
        if (event.getQuitType().equals("click_recommend")) {
            pageCode = "66.3.1.1.1057";
        }
        String state = mRecognitionCard.isLoading() ? "loading" : "finish";
        Analy.trackQuitEvent(event.getQuitType(), event.getModuleType(), "detail_floating",
                mRecognitionCard.getSelectedNumber(), mRecognitionCard.getSelectedWords(), pageCode, "",
                state, -1, mMoveRefresh, getScreenType());
    }

    /**
     * Reported in quit events; it follows mSmallMode at the moment of reporting.
     */
    private String getScreenType() {
        return mSmallMode ? "mini_screen" : "half_screen";
    }

    /**
     * Reports a default quit with a source such as "back" or "touch", plus the selection, mode and
     * loading state. Does nothing before the card exists.
     */
    public void trackQuitByDefault(String source) {
        if (mRecognitionCard == null) {
            return;
        }
        int selectedNumber = mRecognitionCard.getSelectedNumber();
        String selectedWords = mRecognitionCard.getSelectedWords();
        String recognitionType;
        String pageCode;
        if (mRecognitionCard.isCurrentInTextMode()) {
            recognitionType = "nerwords";
            pageCode = "66.3.2.1.2654";
        } else {
            recognitionType = "newimage";
            pageCode = "66.3.4.1.2655";
        }
        String state = mRecognitionCard.isLoading() ? "loading" : "finish";
        Analy.trackQuitEvent("default", recognitionType, "detail_floating", selectedNumber,
                selectedWords, pageCode, source, state, -1, mMoveRefresh, getScreenType());
    }

    /**
     * The null checks let this run before the views exist; the recommendation count falls back to
     * 0 when there is no adapter.
     */
    public void trackViewChangedEvent(String event) {
        if (mRecognitionCard == null) {
            return;
        }
        int selectedNumber = mRecognitionCard.getSelectedNumber();
        String selectedWords = mRecognitionCard.getSelectedWords();
        int recommendNumber = mRecommendAdapter != null ? mRecommendAdapter.getItemCount() : 0;
        boolean textRecognition = mRecognitionCard.isCurrentInTextMode();
        String recognitionType = textRecognition ? "nerwords" : "newimage";
        String pageCode = getEventTip(event, textRecognition);
        Analy.trackViewChangeEvent(event, recognitionType, "detail_floating", selectedNumber,
                selectedWords, recommendNumber, pageCode);
    }

    /**
     * Maps G_EXPAND, G_SHRINK and G_MOVE to a page code that depends on text or image mode; an
     * empty or unknown event gives null.
     */
    private String getEventTip(String event, boolean textRecognition) {
        String pageCode = null;
        if (TextUtils.isEmpty(event)) {
            return pageCode;
        }
        switch (event) {
            case "G_EXPAND":
                pageCode = textRecognition ? "66.3.2.1.3246" : "66.3.4.1.3247";
                break;
            case "G_SHRINK":
                pageCode = textRecognition ? "66.3.2.1.3248" : "66.3.4.1.3249";
                break;
            case "G_MOVE":
                pageCode = textRecognition ? "66.3.2.1.3251" : "66.3.4.1.3250";
                break;
        }
        return pageCode;
    }

    /**
     * Keeps the adapter's set of exposed cards in step with scrolling and uploads it once
     * scrolling stops.
     */
    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            LogUtils.v(TAG, "onScrollStateChanged: ");
            // only update impression when user stop scrolling
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                mRecommendAdapter.uploadExposingItems(mMoveRefresh);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            LogUtils.v(TAG, "onScrolled: x= " + dx + ",y=" + dy);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return;
            }
            int firstIndex;
            int lastIndex;
            firstIndex = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            lastIndex  = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            Rect rect = new Rect();
            recyclerView.getGlobalVisibleRect(rect);
            // For each visible card, the visible share is measured against the list's visible
            // edges. If the list's right edge is 1000 and a card at left 850, 200 px wide,
            // overhangs it, the share is (1000-850)*100/200 = 75 percent.
            for (int i = firstIndex; i <= lastIndex; i++) {
                Rect rectView = new Rect();
                View view = ((LinearLayoutManager) layoutManager).findViewByPosition(i);
                if (view == null) {
                    LogUtils.e(TAG, "LinearLayoutManager find view is null");
                    continue;
                }
                view.getGlobalVisibleRect(rectView);
                int viewAreaPercent;
                if (rectView.right >= rect.right) {
                    viewAreaPercent = (rect.right - rectView.left) * 100 / view.getWidth();
                } else {
                    viewAreaPercent = (rectView.right - rect.left) * 100 / view.getWidth();
                }
                // A card at or above the configured percent is added to the exposed items; a card
                // below it is removed.
                if (viewAreaPercent >= ConfigDataKVPref.getCardExposePercent()) {
                    mRecommendAdapter.tryToAddExposingItems(i);
                } else {
                    mRecommendAdapter.tryToRemoveExposingItems(i);
                }
            }
        }
    };
}
