/*
 * Card that shows detail content in an embedded web view, with a loading progress bar, an error
 * panel with a reload button, and a mask over the web area. Loading goes through startLoadWebView,
 * which calls preLoad to put the card in its loading state before handing the stored URL to the
 * web view. The reload button reuses that path. clear tears down whichever web view type mWebView
 * holds. onShareClicked either hands sharing to the service's detail float view or animates the
 * card shorter.
 */
package com.miui.contentextension.text.card;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.contentextension.R;
import com.miui.contentextension.text.CardView;
import com.miui.contentextension.text.floatview.DetailFloatView;
import com.miui.contentextension.utils.AppsUtils;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.view.UnclickableWebView;

import java.util.HashMap;

import miui.widget.ProgressBar;

public class DetailContentCardView extends CardView {

    private static final String TAG = "DetailContentCardView";

    /**
     * Maps a page host name to a javascript: URL that defines a setValue function. The function
     * hides header, toolbar or banner elements of that page, or resets its body and scroll styles.
     */
    private static final HashMap<String, String> REMOVE_HEADER_URL = new HashMap<>();

    /**
     * Generic handle on the attached web view. The reload button and clear check its runtime type
     * to choose the UnclickableWebView branch or the plain WebView branch.
     */
    private View mWebView;
    /**
     * Non-null only while an UnclickableWebView is attached. startLoadWebView, pauseWebView,
     * resumeWebView and onActionUp do nothing while it is null.
     */
    private UnclickableWebView mMiuiWebView;
    private WebView mNativeWebView;
    private LinearLayout mCardView;
    private FrameLayout mWebContainer;
    private LinearLayout mWebErrorState;
    private ProgressBar mWebProgress;
    private Button mReloadBtn;
    private ImageView mWebViewMask;
    private String mWebUrl;
    /**
     * Wall-clock time in milliseconds, stamped by preLoad when a load begins.
     */
    private long mStartLoadingTime;
    private Context mContext;
    private WebViewLoadListener mWebViewListener;

    static {
        // Each script takes the first match of querySelectorAll and guards it with an if, so a
        // page that lacks the element is left unchanged.
        REMOVE_HEADER_URL.put("h5.m.taobao.com", "javascript:function setValue(){x=document.querySelectorAll('._3HtOnURvSgW7cBAWmbmyMb')[0];" +
                "if(x)x.style.display='none';" +
                "document.body.style.paddingTop='0px';" +
                "}");
        REMOVE_HEADER_URL.put("so.m.jd.com", "javascript:function setValue(){x=document.querySelectorAll('#layout_appdown_view')[0];" +
                "y=document.querySelectorAll('#layout_search_head')[0];" +
                "z=document.querySelectorAll('#search1')[0];" +
                "if(x)x.style.display='none';" +
                "if(y)y.style.display='none';" +
                "if(z)z.style.height='80px';" +
                "}");
        REMOVE_HEADER_URL.put("m.gome.com.cn", "javascript:function setValue(){x=document.querySelectorAll('.toolbar')[0];" +
                "if(x)x.style.display='none';" +
                "}");
        REMOVE_HEADER_URL.put("search.m.dangdang.com", "javascript:function setValue(){x=document.querySelectorAll('.header')[0];" +
                "y=document.querySelectorAll('#tempHeader')[0];" +
                "z=document.querySelectorAll('#j_searchTop')[0];" +
                "if(x)x.style.display='none';" +
                "if(y)y.style.display='none';" +
                "if(z)z.style.display='none';" +
                "}");
        REMOVE_HEADER_URL.put("pic.sogou.com", "javascript:function setValue(){x=document.querySelectorAll('header')[0];" +
                "if(x)x.style.display='none';" +
                "}");
        REMOVE_HEADER_URL.put("dictweb.translator.qq.com", "javascript:function setValue(){x=document.querySelectorAll('.bottomhidden')[0];" +
                "if(x)x.style.display='none';" +
                "document.documentElement.style.overflowY='';" +
                "document.body.style.position='';" +
                "document.body.style.overflow='';" +
                "}");
    }

    public DetailContentCardView(Context context) {
        this(context, null);
    }

    public DetailContentCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DetailContentCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSupportShare(true);
        // The application context is kept rather than the view's own context.
        mContext = context.getApplicationContext();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mWebErrorState = findViewById(R.id.web_error);
        mWebProgress = findViewById(R.id.web_loading);
        mReloadBtn = findViewById(R.id.reload);
        // Reload depends on the attached web view type. The UnclickableWebView path forces a fresh
        // load of mWebUrl even when it equals the recorded URL. The plain WebView path resets the
        // panels and reloads the current page.
        mReloadBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d(TAG, "reload webview");
                if (mWebView instanceof UnclickableWebView) {
                    // If startLoadWebView returns early on a null view or an empty URL, the bar
                    // stays visible at 0. Otherwise preLoad raises it to 10.
                    mWebProgress.setProgress(0);
                    mWebProgress.setVisibility(View.VISIBLE);
                    startLoadWebView(true);
                } else if (mWebView instanceof WebView) {
                    preLoad();
                    mNativeWebView.reload();
                }
            }
        });
        mCardView = (LinearLayout) findViewById(R.id.ll_card_view);
        mWebContainer = (FrameLayout) findViewById(R.id.web_container);
        mWebViewMask = findViewById(R.id.webview_mask);
    }

    @Override
    public Intent generateFullWindowIntent() {
        // The full-window and multi-window intents are built the same way, from the card info.
        return AppsUtils.generateOpenIntent(getContext(), mInfo);
    }

    @Override
    public Intent generateMultiWindowIntent() {
        return AppsUtils.generateOpenIntent(getContext(), mInfo);
    }

    @Override
    public void onShareClicked() {
        // When the service has a detail float view, that view takes over share mode and no
        // animation runs here.
        DetailFloatView floatView = mService.getDetailFloatView();
        if (floatView != null) {
            floatView.enterShareMode(this, mInfo);
            return;
        }

        Animator.AnimatorListener listener = new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                LogUtils.debugView(TAG, "enter animation start");
                // The mask and the title menu are hidden as soon as the shrink starts, not when it
                // ends.
                mWebViewMask.setVisibility(View.GONE);
                setTitleMenuVisibility(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                LogUtils.debugView(TAG, "enter animation end");
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                LogUtils.debugView(TAG, "enter animation cancel");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                LogUtils.debugView(TAG, "enter animation repeat");
            }
        };
        // The dimension is negated and truncated to int, so the card shrinks by that many pixels.
        // For example, a measured height of 900 with a 200 px dimension animates from 900 to 700.
        Animator enterAnim = prepareAnimator(mCardView, (int) -getResources().getDimension(R.dimen.share_card_view_height_changed), listener);
        enterAnim.start();
    }

    /**
     * Builds, but does not start, an animator that steps the view's layout height from its
     * measured height to that height plus deltaHeight. The view must already be measured,
     * otherwise the start height is 0.
     */
    private Animator prepareAnimator(final View view, int deltaHeight, Animator.AnimatorListener listener) {
        int startHeight = view.getMeasuredHeight();
        int endHeight = view.getMeasuredHeight() + deltaHeight;
        ValueAnimator valueAnimator = ValueAnimator.ofInt(startHeight, endHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int height = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = height;
                // Reassigning the params on each frame is what requests a new layout; changing the
                // height field alone would not.
                view.setLayoutParams(layoutParams);
            }
        });
        valueAnimator.addListener(listener);
        // Uses the platform's short animation duration.
        valueAnimator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        return valueAnimator;
    }

    public void setWebViewListener(WebViewLoadListener listener) {
        mWebViewListener = listener;
    }

    /**
     * Stores the URL on the bound card info, when there is one, and in mWebUrl. Nothing is loaded
     * until startLoadWebView runs.
     */
    public void setWebUrl(String url) {
        if (mInfo != null) {
            mInfo.setDetailUrl(url);
        }
        mWebUrl = url;
    }

    /**
     * Returns true only when a load is issued. It returns false when no UnclickableWebView is
     * attached or the URL is null or empty. Without forceLoad, it also returns false when the URL
     * equals the one recorded by the previous load.
     */
    public boolean startLoadWebView(boolean forceLoad) {
        LogUtils.d(TAG, "startLoadWebView mWebView = " + mMiuiWebView + ", mWebUrl = " + mWebUrl);
        if (mMiuiWebView == null || TextUtils.isEmpty(mWebUrl)) {
            return false;
        }
        // if current web url is same as original web url, do not reload it unless forced.
        if (!forceLoad && TextUtils.equals(mWebUrl, mMiuiWebView.getOriginalUrl())) {
            LogUtils.i(TAG, "startLoadWebView URL == OriginalURL");
            return false;
        }

        preLoad();
        mMiuiWebView.loadUrl(mWebUrl);
        // Recording the URL right after loading is what lets the next unforced call skip a
        // duplicate load.
        mMiuiWebView.setOriginalUrl(mWebUrl);
        return true;
    }

    public void pauseWebView() {
        if (mMiuiWebView != null) {
            mMiuiWebView.onPause();
        }
    }

    public void resumeWebView() {
        if (mMiuiWebView != null) {
            mMiuiWebView.onResume();
        }
    }

    public void onActionUp(MotionEvent event) {
        // Touch is forwarded only while the web container is visible, which preLoad ensures once a
        // load has started.
        if (mMiuiWebView != null && mWebContainer.getVisibility() == VISIBLE) {
            mMiuiWebView.onActionUp(event);
        }
    }

    /**
     * Resets the title text and source icon. If a web view is attached, it is emptied, has its
     * child views removed, is detached from its parent and is destroyed, and the typed reference
     * is then dropped.
     */
    @Override
    public void clear() {
        super.clear();
        LogUtils.i(TAG, "clear");
        ((TextView)findViewById(R.id.tv_card_title)).setText("");
        if (mSourceIcon != null) {
            mSourceIcon.clearIcon();
        }
        if (mWebView == null) {
            return;
        }
        if (mWebView instanceof UnclickableWebView) {
            mMiuiWebView = (UnclickableWebView) mWebView;
            mMiuiWebView.loadUrl(null);
            mMiuiWebView.setOriginalUrl(null);
            mMiuiWebView.removeAllViews();
            if (mMiuiWebView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mMiuiWebView.getParent()).removeView(mMiuiWebView);
            }
            mMiuiWebView.destroy();
            // With this reference null, startLoadWebView, pauseWebView, resumeWebView and
            // onActionUp become no-ops until a new view is attached.
            mMiuiWebView = null;
        } else if (mWebView instanceof WebView) {
            mNativeWebView = (WebView) mWebView;
            mNativeWebView.loadUrl(null);
            mNativeWebView.removeAllViews();
            if (mNativeWebView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mNativeWebView.getParent()).removeView(mNativeWebView);
            }
            mNativeWebView.destroy();
            mNativeWebView = null;
        }
    }

    /**
     * Puts the card in the loading state: progress at 10, the error panel hidden, the web
     * container shown and the start time stamped. startLoadWebView and both reload branches call
     * it before loading.
     */
    public void preLoad() {
        LogUtils.debugView(TAG, "preLoad");
        mWebProgress.setProgress(10);
        mWebProgress.setVisibility(View.VISIBLE);
        mWebErrorState.setVisibility(View.GONE);
        mWebContainer.setVisibility(View.VISIBLE);
        mStartLoadingTime = System.currentTimeMillis();
    }

    public interface WebViewLoadListener {
    }
}
