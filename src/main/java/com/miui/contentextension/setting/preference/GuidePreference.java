/*
 * Custom preference that draws the settings guide header. It shows Lottie animations for the
 * one-finger or double-finger press mode, an optional copy animation the user can swipe to, a
 * summary line that follows what is shown, and a hidden tap gesture that turns on developer mode.
 * initView runs on every bind, looks the views up again and loads the animation assets for the
 * current light or dark theme. switchAnimation and initCopyAnimation change what is shown, and
 * both refresh the text through updateSummary, which reads mIsCopyViewVisible.
 */
package com.miui.contentextension.setting.preference;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieListener;
import com.miui.contentextension.R;
import com.miui.contentextension.analy.SettingsAnaly;
import com.miui.contentextension.utils.ContentCatcherUtil;
import com.miui.contentextension.utils.DarkModeUtil;
import com.miui.contentextension.utils.DeviceConfig;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.TaplusSettingUtils;
import com.miui.contentextension.utils.ToastUtils;
import com.miui.contentextension.view.ScrollLinearlayout;

import miuix.preference.PreferenceStyle;

public class GuidePreference extends Preference implements PreferenceStyle {
    private static final String TAG = "Taplus.GuidePreference";
    private final Context mContext;
    /**
     * Drives updateSummary: true shows the copy title and false shows the press-mode summary.
     * initCopyAnimation sets it and each swipe flips it.
     */
    public boolean mIsCopyViewVisible = false;
    private LottieAnimationView mLottieViewCopy;
    private TextView mSummary;
    private LottieAnimationView mLottieViewOneFinger;
    private LottieAnimationView mLottieViewDoubleFinger;
    /**
     * Set in initView; switchAnimation compares the mode string against it, so switchAnimation
     * needs the view to have been bound first.
     */
    private String mModeDoubleFingerStr;
    /**
     * Window in milliseconds within which all the clicks of the hidden gesture must fall.
     */
    private final long mDuration = 3 * 1000;
    /**
     * Times of the 15 latest qualifying clicks, oldest at index 0; every slot starts at 0.
     */
    private final long[] mClicks = new long[5 * 3];
    private OnGuidePreferenceClickListener mOnGuidePreferenceClickListener;

    public GuidePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setLayoutResource(R.layout.layout_settings_taplus);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        initView(holder);
    }

    private void initView(PreferenceViewHolder holder) {
        // The item itself takes no clicks; input comes only from the description text and the
        // swipe listener.
        holder.itemView.setClickable(false);

        ScrollLinearlayout linearlayout = (ScrollLinearlayout) holder.findViewById(R.id.scroll_root_view);
        FrameLayout mCopyFrameLayout = (FrameLayout) holder.findViewById(R.id.copy_framelayout);
        FrameLayout mPressAnimationLayout = (FrameLayout) holder.findViewById(R.id.fl_animation);
        mLottieViewCopy = (LottieAnimationView) holder.findViewById(R.id.copy_animation);
        mLottieViewOneFinger = (LottieAnimationView) holder.findViewById(R.id.taplus_one_finger_gif);
        mLottieViewDoubleFinger = (LottieAnimationView) holder.findViewById(R.id.taplus_double_finger_gif);


        ImageView leftDotImage = (ImageView) holder.findViewById(R.id.image_dot_left);
        ImageView rightDotImage = (ImageView) holder.findViewById(R.id.image_dot_right);
        View dotRootView = holder.findViewById(R.id.dot_root_view);
        // 内容捕捉方式支持剪贴板时，显示指示点并支持左右滑动切换动画
        if (ContentCatcherUtil.isCatcherSupportClipboard(mContext)) {
            dotRootView.setVisibility(View.VISIBLE);
            linearlayout.setOnScrollListener(new ScrollLinearlayout.OnScrollListener() {
                @Override
                public void onScroll(boolean isToRight) {
                    // Records which page is showing before the swap; the flag becomes the opposite
                    // at once, so the summary changes before the slide finishes.
                    boolean isCopyVisibility = mCopyFrameLayout.getVisibility() == View.VISIBLE;
                    mIsCopyViewVisible = !isCopyVisibility;
                    updateSummary();
                    LogUtils.d(TAG, "scrollRight：" + isToRight + "--copy view visibility:" + isCopyVisibility);
                    // Pages move one full screen width: with a width of 1080 px, a right swipe
                    // slides the outgoing page from 0 to 1080 and brings the incoming page from
                    // -1080 to 0.
                    final int screenWidthPx = DeviceConfig.getScreenWidth();

                    float[] mRightToCenterTranslationX = {screenWidthPx, 0};
                    float[] mLeftToCenterTranslationX = {-screenWidthPx, 0};
                    float[] mCenterToRightTranslationX = {0, screenWidthPx};
                    float[] mCenterToLeftTranslationX = {0, -screenWidthPx};
                    View outView = (isCopyVisibility ? mCopyFrameLayout : mPressAnimationLayout);
                    ObjectAnimator centerToZeroAnimator = ObjectAnimator.ofFloat(outView, "translationX",
                            isToRight ? mCenterToRightTranslationX : mCenterToLeftTranslationX);
                    centerToZeroAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation, boolean isReverse) {
                            super.onAnimationEnd(animation, isReverse);
                            // Visibility is swapped only after the 200 ms outgoing slide ends. The
                            // hidden page's translation is reset to 0 so it sits centred the next
                            // time it is shown, then the incoming page slides in over another 200
                            // ms.
                            if (isCopyVisibility) {
                                mCopyFrameLayout.setVisibility(View.GONE);
                                mCopyFrameLayout.setTranslationX(0);
                                mPressAnimationLayout.setVisibility(View.VISIBLE);
                            } else {
                                mPressAnimationLayout.setVisibility(View.GONE);
                                mPressAnimationLayout.setTranslationX(0);
                                mCopyFrameLayout.setVisibility(View.VISIBLE);
                            }
                            View inView = (isCopyVisibility ? mPressAnimationLayout : mCopyFrameLayout);
                            ObjectAnimator.ofFloat(inView, "translationX", isToRight ?
                                    mLeftToCenterTranslationX : mRightToCenterTranslationX).setDuration(200).start();
                        }
                    });
                    centerToZeroAnimator.setDuration(200).start();

                    // The dots follow the new state: leaving the copy page selects the right dot,
                    // and returning to it selects the left dot.
                    leftDotImage.setImageDrawable(ContextCompat.getDrawable(getContext(),
                            isCopyVisibility ? R.drawable.point_unselect : R.drawable.point_select));
                    rightDotImage.setImageDrawable(ContextCompat.getDrawable(getContext(),
                            isCopyVisibility ? R.drawable.point_select : R.drawable.point_unselect));
                }
            });
        } else {
            // Without clipboard support only the press animation can be reached, and no swipe
            // listener is installed.
            mCopyFrameLayout.setVisibility(View.GONE);
            dotRootView.setVisibility(View.GONE);
        }

        // 屏幕阅读器未开启时，3秒内连续点击说明文字15次开启隐藏的开发者选项
        TextView textView = (TextView) holder.findViewById(R.id.tv_description);
        // The check runs at each bind; while touch exploration is on, the description gets no
        // click listener at all.
        if (!isScreenReaderActive(mContext)) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are ignored while Taplus is off or developer mode is already on, so
                    // they never enter the history.
                    if (!TaplusSettingUtils.isTaplusEnable(mContext)) {
                        return;
                    }
                    if (TaplusSettingUtils.getTaplusSetting(mContext, "key_dev_developer_mode_v1",
                            false)) {
                        return;
                    }
                    // Shifts the history left and appends the current time, so mClicks[0] holds
                    // the 15th most recent click. If it lies within 3000 ms of now, 15 clicks fell
                    // in the window; clicks 150 ms apart span 14 × 150 = 2100 ms and qualify.
                    // Slots not yet filled stay 0, so fewer than 15 clicks fail once uptime passes
                    // 3 s.
                    System.arraycopy(mClicks, 1, mClicks, 0, mClicks.length - 1);
                    mClicks[mClicks.length - 1] = SystemClock.uptimeMillis();
                    if (mClicks[0] >= (SystemClock.uptimeMillis() - mDuration)) {
                        // setOnGuidePreferenceClickListener must have been called before the first
                        // qualifying click reaches this line.
                        mOnGuidePreferenceClickListener.OnGuidePreferenceClick(true);
                        ToastUtils.showToast(mContext, R.string.open_developer_mode);
                    }
                }
            });
        }

        mSummary = (TextView) holder.findViewById(R.id.tv_summary);

        mModeDoubleFingerStr = mContext.getResources().getString(R.string.settings_double_finger_title);
        // Each asset loads asynchronously, and the composition is attached to its view inside the
        // listener.
        setCompositionListener(mLottieViewCopy, getCopyAnimationFile());
        setCompositionListener(mLottieViewDoubleFinger, getDoubleFingerAnimationFile());
        setCompositionListener(mLottieViewOneFinger, getOneFingerAnimationFile());
        // 加载动画显示
        switchAnimation(ContentCatcherUtil.getCurrentPressItem(mContext), false);
        // Runs after switchAnimation, so with clipboard support the copy title replaces the
        // press-mode summary just set.
        initCopyAnimation();
    }

    /**
     * Touch exploration must be on, in addition to accessibility being enabled, for a screen
     * reader to count as active.
     */
    public boolean isScreenReaderActive(Context context) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return accessibilityManager != null && accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled();
    }

    private String getCopyAnimationFile() {
        // The theme is checked at call time, so a bind after a dark-mode change picks the matching
        // asset.
        if (DarkModeUtil.isDarkMode()) {
            return "copy_phone_dark.json";
        }
        return "copy_phone_light.json";
    }

    private String getOneFingerAnimationFile() {
        if (DarkModeUtil.isDarkMode()) {
            return "one_finger_phone_dark.json";
        }
        return "one_finger_phone_light.json";
    }

    private String getDoubleFingerAnimationFile() {
        if (DarkModeUtil.isDarkMode()) {
            return "double_finger_phone_dark.json";
        }
        return "double_finger_phone_light.json";
    }

    public void initCopyAnimation() {
        // Both guards make this a no-op without clipboard support or before binding, leaving
        // mIsCopyViewVisible unchanged.
        if (!ContentCatcherUtil.isCatcherSupportClipboard(mContext)) {
            return;
        }
        if (mLottieViewCopy == null) {
            return;
        }
        mLottieViewCopy.setVisibility(View.VISIBLE);
        mIsCopyViewVisible = true;
        mLottieViewCopy.playAnimation();
        updateSummary();
    }

    public void updateSummary() {
        if (mSummary == null) {
            return;
        }
        if (mIsCopyViewVisible) {
            mSummary.setText(R.string.pad_settings_taplus_title);
        } else {
            // The press-mode text follows the mode stored through ContentCatcherUtil, not which
            // animation view is visible.
            boolean isCurrentDoubleMode = ContentCatcherUtil.isCurrentInDoubleMode(mContext);
            mSummary.setText(isCurrentDoubleMode ? R.string.settings_taplus_double_finger_summary
                    : R.string.settings_taplus_one_finger_summary);
        }
    }

    public void switchAnimation(String currentMode, boolean recordAnaly) {
        // The tracked flag ends up false when the new mode is double-finger and true otherwise; it
        // is reported only when recordAnaly is set.
        boolean lastDoubleMode = true;
        if (mModeDoubleFingerStr.equals(currentMode)) {
            mLottieViewOneFinger.setVisibility(View.GONE);
            // The hidden view's animation is cancelled, so only one of the two press animations
            // plays at a time.
            if (mLottieViewOneFinger.isAnimating()) {
                mLottieViewOneFinger.cancelAnimation();
            }
            mLottieViewDoubleFinger.setVisibility(View.VISIBLE);
            mLottieViewDoubleFinger.playAnimation();
            updateSummary();
            lastDoubleMode = false;
        } else {
            mLottieViewDoubleFinger.setVisibility(View.GONE);
            if (mLottieViewDoubleFinger.isAnimating()) {
                mLottieViewDoubleFinger.cancelAnimation();
            }
            mLottieViewOneFinger.setVisibility(View.VISIBLE);
            mLottieViewOneFinger.playAnimation();
            updateSummary();
        }

        if (recordAnaly) {
            SettingsAnaly.trackSettingOperationMode(lastDoubleMode);
        }
    }


    private void setCompositionListener(final LottieAnimationView view, final String filePath) {
        // Uses the preference's context; the listener receives only a successful result, so a
        // failed load leaves the view without a composition.
        LottieCompositionFactory.fromAsset(getContext(), filePath)
                .addListener(new LottieListener<LottieComposition>() {
                    @Override
                    public void onResult(LottieComposition composition) {
                        view.setComposition(composition);
                    }
                });
    }

    public void setOnGuidePreferenceClickListener(OnGuidePreferenceClickListener onGuidePreferenceClickListener) {
        mOnGuidePreferenceClickListener = onGuidePreferenceClickListener;
    }

    /**
     * Both PreferenceStyle hooks return false, which turns off card styling and touch animation
     * for this item.
     */
    @Override
    public boolean enabledCardStyle() {
        return false;
    }

    @Override
    public boolean isTouchAnimationEnable() {
        return false;
    }

    /**
     * Called with true from the hidden click gesture, its only call site here.
     */
    public interface OnGuidePreferenceClickListener {
        void OnGuidePreferenceClick(boolean isDevMode);
    }
}
