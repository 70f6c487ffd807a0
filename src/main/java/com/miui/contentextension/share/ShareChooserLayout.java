/*
 * Hosts the share pager and its page-indicator dots, connecting a ResolverAdapter to the pager
 * once the layout is inflated. The share intent must be set through the static setShareIntent
 * before inflation, because onFinishInflate builds the adapter from it. Choosing a target starts
 * the share and then cancels the service task if a service was given, and detaching from the
 * window releases the adapter.
 */
package com.miui.contentextension.share;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.miui.contentextension.R;
import com.miui.contentextension.services.TextContentExtensionService;

public class ShareChooserLayout extends RelativeLayout implements ViewPager.OnPageChangeListener {
    private ShareViewPager mShareViewPager;
    private LinearLayout mPagerPoint;
    private ResolverAdapter mAdapter;
    private PagerPoint mPoint;
    /**
     * Static, so every layout inflated afterwards uses the last intent set.
     */
    private static Intent sShareIntent;
    private TextContentExtensionService mService;

    public ShareChooserLayout(Context context) {
        this(context, null);
    }

    public ShareChooserLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShareChooserLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static void setShareIntent(Intent intent) {
        sShareIntent = intent;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mPagerPoint = findViewById(R.id.pager_point_layout);
        mShareViewPager = findViewById(R.id.viewpager);

        // The adapter must exist before the indicator, which is sized from its page count.
        initAdapter();
        initPagerPoint();
        initViewPager();
    }

    private void initAdapter() {
        mAdapter = new ResolverAdapter(getContext(), sShareIntent);
        mAdapter.setOnIntentSelectedListener(new OnIntentSelectedListener() {
            @Override
            public void onIntentSelected(ResolverAdapter.ShareComponent component) {
                component.startShare();
                if (mService != null) {
                    // Cancelled only after the share has started, and only when setService was
                    // called.
                    mService.cancelTask();
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initPagerPoint() {
        Drawable unselectedPoint = getContext().getDrawable(R.drawable.share_unselected_point);
        Drawable selectedPoint = getContext().getDrawable(R.drawable.share_selected_point);
        mPoint = new PagerPoint(mPagerPoint, unselectedPoint, selectedPoint);
        mPoint.notifyPointCountChanged(mAdapter.getCount(), 0);
    }

    private void initViewPager() {
        mShareViewPager.setOnPageChangeListener(this);
        mShareViewPager.setAdapter(mAdapter);
    }

    public void setService(TextContentExtensionService service) {
        mService = service;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the highlighted dot in step with the selected page.
        mPoint.notifyActivePointChanged(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mAdapter != null) {
            // Stops pending icon loads from being applied and drops the click listener.
            mAdapter.release();
        }
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Declares no overlapping content, so the framework can apply alpha without an offscreen
        // layer.
        return false;
    }

    public interface OnIntentSelectedListener {
        void onIntentSelected(ResolverAdapter.ShareComponent component);
    }
}
