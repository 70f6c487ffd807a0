/*
 * Preference that shows the pad guide layout, plays a Lottie copy animation chosen by dark mode,
 * and detects a rapid tap gesture on the copy frame. Taps count only while Taplus is enabled and
 * developer mode is off. When fifteen taps fall within three seconds, it notifies the listener set
 * by its fragment and shows a toast.
 */
package com.miui.contentextension.setting.preference;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieListener;
import com.miui.contentextension.R;
import com.miui.contentextension.utils.DarkModeUtil;
import com.miui.contentextension.utils.TaplusSettingUtils;
import com.miui.contentextension.utils.ToastUtils;

public class PadGuidePreference extends Preference {

    private final Context mContext;
    private final long mDuration = 3000L;
    /**
     * Timestamps of the last 15 taps, oldest at index 0.
     */
    private final long[] mClicks = new long[15];
    private LottieAnimationView mCopyGifView;
    private TextView mSummary;
    private OnGuidePreferenceClickListener mOnGuidePreferenceClickListener;

    public PadGuidePreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setLayoutResource(R.layout.layout_pad_settings_taplus);
    }

    @Override
    public void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        initView(holder);
    }

    /**
     * Runs on every bind, so the click handler, animation asset and summary text are set again for
     * each new view holder.
     */
    private void initView(PreferenceViewHolder holder) {
        FrameLayout flCopy = (FrameLayout) holder.findViewById(R.id.fl_copy);
        mCopyGifView = (LottieAnimationView) holder.findViewById(R.id.copy_gif);
        flCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TaplusSettingUtils.isTaplusEnable(mContext)) {
                    return;
                }

                if (TaplusSettingUtils.getTaplusSetting(mContext, "key_dev_developer_mode_v1", false)) {
                    return;
                }
                // Shifts out the oldest tap and appends now. Example: taps every 200 ms from
                // uptime 10000 end at 12800, and 10000 >= 12800 - 3000 fires. At 250 ms spacing
                // the last tap is at 13500, and 10000 < 10500 does not fire.
                System.arraycopy(mClicks, 1, mClicks, 0, mClicks.length - 1);
                mClicks[mClicks.length - 1] = SystemClock.uptimeMillis();
                if (mClicks[0] >= SystemClock.uptimeMillis() - mDuration) {
                    // The listener is called without a null check, so it must be set before the
                    // first tap. Once it stores the developer flag, the check above stops further
                    // counting.
                    mOnGuidePreferenceClickListener.OnGuidePreferenceClick(true);
                    ToastUtils.showToast(mContext, R.string.open_developer_mode);
                }
            }
        });
        mSummary = (TextView) holder.findViewById(R.id.pad_preference_summary);
        // The asset loads asynchronously and is applied on its result, while switchAnimation
        // starts playback right away.
        setCompositionListener(mCopyGifView, DarkModeUtil.isDarkMode() ? "copy_pad_dark.json" : "copy_pad_light.json");
        switchAnimation();
    }

    /**
     * Cancels any running animation so playback restarts from the current composition, and resets
     * the summary text.
     */
    public void switchAnimation() {
        if (mCopyGifView.isAnimating()) {
            mCopyGifView.cancelAnimation();
        }
        mCopyGifView.setVisibility(View.VISIBLE);
        mCopyGifView.playAnimation();
        mSummary.setText(R.string.pad_settings_taplus_title);
    }

    private void setCompositionListener(LottieAnimationView animationView ,String assetName){
        LottieCompositionFactory.fromAsset(getContext(), assetName).addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                animationView.setComposition(composition);
            }
        });
    }

    public void setOnGuidePreferenceClickListener(final OnGuidePreferenceClickListener listener) {
        mOnGuidePreferenceClickListener = listener;
    }

    public interface OnGuidePreferenceClickListener {
        void OnGuidePreferenceClick(boolean isOpenDev);
    }
}
