/*
 * Base card for recognized text content, with a header that carries a full-window button and a
 * more-settings button. Subclasses supply the full-window and multi-window intents and the share
 * action. onClick handles the header buttons and the items of the popup menu that more-settings
 * opens; it launches the chosen intent and records each click with the bound info's category.
 * bindRecommendationInfo must run before any click is handled, since every handled branch reads
 * mInfo. setSupportShare decides whether sharing is allowed, and setService sets whose task is
 * cancelled after a launch.
 */
package com.miui.contentextension.text;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.miui.contentextension.R;
import com.miui.contentextension.data.recognition.TextRecommendationInfo;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.utils.AppsUtils;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.MiStatUtils;
import com.miui.contentextension.utils.ToastUtils;
import com.miui.contentextension.view.SessionFrameLayout;
import com.miui.contentextension.view.SourceIcon;

/**
 * 卡片基类
 */
public abstract class CardView extends SessionFrameLayout implements View.OnClickListener {
    private View mTitleBar;
    protected ImageView mFullWindowMode;
    protected ImageView mMoreSettings;
    protected TextContentExtensionService mService;
    private PopupWindow mPopupWindow;
    protected SourceIcon mSourceIcon;
    /**
     * Stays false until setSupportShare is called, so a share press shows a toast instead of
     * calling onShareClicked.
     */
    protected boolean mSupportShare = false;

    protected TextRecommendationInfo mInfo;

    public CardView(Context context) {
        super(context);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The two buttons below are null-checked, so a layout may leave them out.
        mSourceIcon = (SourceIcon) findViewById(R.id.src_icon_card);

        mTitleBar = findViewById(R.id.ll_card_header);

        mFullWindowMode = findViewById(R.id.iv_full_window_mode);
        if (mFullWindowMode != null) {
            mFullWindowMode.setContentDescription(getResources().getString(R.string.content_description_fullscreen));
            mFullWindowMode.setOnClickListener(this);
        }

        mMoreSettings = findViewById(R.id.iv_immersion_more_settings);
        if (mMoreSettings != null) {
            mMoreSettings.setContentDescription(getResources().getString(R.string.content_description_splitscreen));
            mMoreSettings.setOnClickListener(this);
        }
    }

    public void setTitleMenuVisibility(boolean visible) {
        // INVISIBLE keeps the buttons' space in the layout, so the header does not shift when they
        // are hidden.
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        if (mFullWindowMode != null) {
            mFullWindowMode.setVisibility(visibility);
        }

        if (mMoreSettings != null) {
            mMoreSettings.setVisibility(visibility);
        }
    }

    public void setSupportShare(boolean support) {
        mSupportShare = support;
    }

    public void setTitleBarAlpha(float alpha) {
        mTitleBar.setAlpha(alpha);
    }

    public void setIconAlpha(float alpha) {
        mSourceIcon.setAlpha(alpha);
    }

    public int getIconSize() {
        // Returns the icon's laid-out width, which is 0 before the first layout pass.
        return mSourceIcon.getWidth();
    }

    public void setService(TextContentExtensionService service) {
        mService = service;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_full_window_mode:
                LogUtils.i("CardView", "onClick full window");
                // success and canOpenWithApp are declared here and assigned again in later cases.
                // A variable declared in one switch case is in scope in the others but not
                // assigned there.
                boolean success = false;
                boolean canOpenWithApp = false;
                Intent fullWindow = generateFullWindowIntent();
                // A null intent launches nothing and records success as false. After a launch, the
                // service's task is cancelled when a service is set.
                if (fullWindow != null) {
                    AppsUtils.startActivity(getContext(), fullWindow, false);
                    success = true;
                    if (mService != null) {
                        mService.cancelTask();
                    }
                }
                if (fullWindow != null) {
                    canOpenWithApp = fullWindow.getBooleanExtra("canOpenWithApp", false);
                }
                MiStatUtils.recordTemporaryFullScreenClick(getContext(), mInfo.getCategory(), canOpenWithApp, success);
                break;
            case R.id.iv_immersion_more_settings:
                // Any open popup is dismissed and a fresh one is built on each press, so only one
                // menu is showing.
                if (mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }
                createPopupWindow();
                int xOffset = getContext().getResources().getDimensionPixelOffset(R.dimen.menu_view_padding_x);
                int yOffset = getContext().getResources().getDimensionPixelOffset(R.dimen.menu_view_padding_y);
                // The offsets are negated, so the menu shifts left and up from the button by the
                // configured padding.
                mPopupWindow.showAsDropDown(v, -xOffset, -yOffset);

                break;
            // Reached from the popup menu, whose items use this view as their click listener.
            case R.id.tv_share:
                if (mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }

                success = false;
                if (mSupportShare) {
                    onShareClicked();
                    success = true;
                } else {
                    ToastUtils.showToast(getContext(), R.string.share_not_support);
                }

                MiStatUtils.recordTemporayrShareClick(getContext(), mInfo.getCategory(), success);
                break;
            case R.id.tv_multi_window_mode:
                LogUtils.i("CardView", "onClick multi window " + TextContentExtensionService.getInjectorActivity());
                success = false;
                canOpenWithApp = false;
                Intent multiWindow = generateMultiWindowIntent();
                // Launches only when the intent is marked activity_resizeable and the top activity
                // allows resizing. Otherwise a toast says multi-window is unsupported and success
                // stays false.
                if (supportMultiWindowMode(multiWindow)) {
                    AppsUtils.startActivity(getContext(), multiWindow, true);
                    success = true;
                    mService.cancelTask();
                } else {
                    ToastUtils.showToast(getContext(), R.string.card_menu_not_support_multi_window);
                }
                // canOpenWithApp is read from the intent even when the launch was refused, so the
                // statistic still records it.
                if (multiWindow != null) {
                    canOpenWithApp = multiWindow.getBooleanExtra("canOpenWithApp", false);
                }
                MiStatUtils.recordTemporayrSplitScreenClick(getContext(), mInfo.getCategory(), canOpenWithApp, success);
                break;
            default:
                break;
        }
    }

    public void bindRecommendationInfo(TextRecommendationInfo info) {
        mInfo = info;
    }

    private void createPopupWindow() {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.card_view_detail_content_menu, null);
        // The menu is focusable and outside-touchable, so a tap outside the wrap-content menu
        // dismisses it.
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setTouchable(true);

        ((TextView) contentView.findViewById(R.id.tv_share)).setOnClickListener(this);
        ((TextView) contentView.findViewById(R.id.tv_multi_window_mode)).setOnClickListener(this);
    }

    public abstract Intent generateFullWindowIntent();

    public abstract Intent generateMultiWindowIntent();

    public abstract void onShareClicked();

    /**
     * Example: an intent with activity_resizeable true still fails when the top activity is not
     * resize-enabled, and a null intent always fails.
     */
    private boolean supportMultiWindowMode(Intent data) {
        boolean isSupport = false;
        if (data != null) {
            isSupport =  data.getBooleanExtra("activity_resizeable", false);
        }

        return AppsUtils.isTopActivityResizeEnabled(getContext()) && isSupport;
    }

    /**
     * Dismisses the menu if one was ever created; the popup field itself is kept.
     */
    public void clear() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }
}
