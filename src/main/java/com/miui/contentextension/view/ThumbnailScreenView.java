/*
 * Pages through screens built by a ThumbnailScreenAdapter. An observer attached in setAdapter
 * rebuilds every screen on each data change. The rebuild snapshots the current screens and removes
 * them. It then asks the adapter for one view per position, passing the old screen at the same
 * index as convertView. Finally it jumps to the target screen. The view also presents itself to
 * accessibility as a scrolling container and maps scroll actions onto snapToScreen.
 */
package com.miui.contentextension.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ScrollView;

import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.utils.LogUtils;

public class ThumbnailScreenView extends ScreenView {

    protected ThumbnailScreenAdapter mAdapter;
    /**
     * A single instance is kept so the same observer can be unregistered from a previous adapter.
     */
    protected ResultScreenAdapterObserver mAdapterObserver = new ResultScreenAdapterObserver();

    private boolean mIsShowing = false;

    /**
     * The screen index selected after every reload, with a default of 0.
     */
    private int mTargetScreen = 0;

    private class ResultScreenAdapterObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            LogUtils.debugView("ResultObserver", "on changed");
            reloadScreen();
            // The reload swaps child views, so a new layout pass is requested afterwards.
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // An invalidated data set is handled exactly like a change, with a full rebuild.
            onChanged();
        }
    }

    public ThumbnailScreenView(Context context) {
        this(context, null);
    }

    public ThumbnailScreenView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThumbnailScreenView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * This only takes effect at the next reloadScreen; it does not move the current screen.
     */
    public void setTargetScreen(int target) {
        mTargetScreen = target;
    }

    public void setAdapter(ThumbnailScreenAdapter adapter) {
        LogUtils.debugView("ThumbnailScreenView", "set adapter");
        // Detaching from the old adapter stops its data changes from rebuilding this view. Setting
        // an adapter does not build screens itself; that waits for the next reload.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mAdapterObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mAdapterObserver);
        }
    }

    public TextContentExtensionService getProcessingService() {
        if (mAdapter != null) {
            return mAdapter.getService();
        }
        return null;
    }


    @Override
    public void removeAllScreens() {
        if (getScreenCount() > 0) {
            for (int i=0; i<getScreenCount(); i++) {
                View screen = getScreen(i);
                // Each screen's transformation is reset before removal, because reloadScreen hands
                // these same views back to the adapter for reuse.
                resetTransformation(screen);
            }
        }
        super.removeAllScreens();
    }

    public void reloadScreen() {
        LogUtils.debugView("ThumbnailScreenView", "reload screen");

        // The screens are captured before removeAllScreens clears them, so they can be offered as
        // convertView.
        View[] allOldViews = new View[0];

        if (getScreenCount() > 0) {
            allOldViews = new View[getScreenCount()];
            for (int i=0; i<allOldViews.length; i++) {
                allOldViews[i] = getScreen(i);
            }
        }
        removeAllScreens();

        if (mAdapter == null) {
            return;
        }

        int size = mAdapter.getCount();
        for (int i=0; i<size; i++) {
            // With 3 old screens and a count of 5, positions 0 to 2 get their old views and
            // positions 3 and 4 get null.
            View screen = mAdapter.getView(i, i < allOldViews.length ? allOldViews[i] : null, this);
            LogUtils.debugView("ThumbnailScreenView", "add view " + screen);
            // Null views are skipped, so a screen's index can fall behind its adapter position.
            if (screen != null) {
                addView(screen);
            }
        }
        setCurrentScreen(mTargetScreen);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        final int screenCount = getScreenCount();
        // With 4 screens the event covers indices 0 to 3. With none, only the item count of 0 is
        // set.
        if (screenCount > 0) {
            event.setFromIndex(0);
            event.setToIndex(screenCount - 1);
        }
        event.setItemCount(screenCount);
        // Reporting ScrollView tells accessibility services to treat this as a scrolling
        // container.
        event.setClassName(ScrollView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        final int screenCount = getScreenCount();
        // Scrolling is offered only with two or more screens. Backward is offered except on the
        // first screen, and forward except on the last. For example, with 3 screens and the
        // current index at 2, only backward is added.
        if (screenCount > 1) {
            info.setScrollable(true);
            if (mCurrentScreen > 0) {
                info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
            }
            if (mCurrentScreen >= 0 && mCurrentScreen < screenCount - 1) {
                info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
            }
        }
        info.setClassName(ScrollView.class.getName());
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        if (super.performAccessibilityAction(action, arguments)) {
            return true;
        }
        // Actions the superclass did not consume are handled only while the current index is
        // within the screen range, and each moves by one screen.
        if (mCurrentScreen >= 0 && mCurrentScreen < getScreenCount()) {
            if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
                snapToScreen(mCurrentScreen + 1);
                return true;
            } else if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
                snapToScreen(mCurrentScreen - 1);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Returning false lets the framework skip the offscreen buffer when this view is drawn
        // with alpha.
        return false;
    }
}
