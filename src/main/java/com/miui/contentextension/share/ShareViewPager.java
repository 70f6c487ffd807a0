/*
 * Mirrors a pager for right-to-left layouts, so callers keep using logical page indexes while the
 * pages are laid out in reverse. setAdapter wraps the given adapter in ReversingAdapter, which
 * turns each visual position from the superclass into a logical one before delegating. The
 * current-item getters and setters and the page-change callbacks apply the same mapping the other
 * way. processingIndex is its own inverse, so one function serves both directions. The direction
 * is read at construction, updated in onRtlPropertiesChanged, and every mapping reads it through
 * isRtl().
 */
package com.miui.contentextension.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ShareViewPager extends ViewPager {

    /**
     * Direction used by every index mapping; isRtl() compares it with View.LAYOUT_DIRECTION_RTL.
     */
    private int mLayoutDirection;
    /**
     * Registered once with the superclass in init; setOnPageChangeListener only swaps the listener
     * this object forwards to.
     */
    private ReversingOnPageChangeListener mReversingOnPageChangeListener =
            new ReversingOnPageChangeListener();

    public ShareViewPager(Context context) {
        super(context);
        init(context);
    }

    public ShareViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Calls the superclass method directly, because the override below would only store this
        // wrapper as its own target.
        super.setOnPageChangeListener(mReversingOnPageChangeListener);
        mLayoutDirection = context.getResources().getConfiguration().getLayoutDirection();
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        if (mLayoutDirection != layoutDirection) {
            // Read before mLayoutDirection changes, so the logical page is computed under the old
            // direction and then reapplied under the new one. With 5 pages, visual 0 under RTL is
            // logical 4, which becomes visual 4 in LTR.
            int currentItem = getCurrentItem();
            mLayoutDirection = layoutDirection;
            PagerAdapter adapter = getAdapter();
            if (adapter != null) {
                // Makes the pager rebuild its pages, because every visual position now maps to a
                // different logical page.
                adapter.notifyDataSetChanged();
                setCurrentItem(currentItem);
            }
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Null passes through unwrapped, so the cast in getAdapter yields null.
        super.setAdapter(adapter != null ? new ReversingAdapter(adapter) : adapter);
        // Logical page 0 starts selected; under RTL with 5 pages that is visual page 4.
        setCurrentItem(0);
    }

    @Override
    public PagerAdapter getAdapter() {
        // The superclass holds only a ReversingAdapter or null, as set by setAdapter; callers get
        // back the adapter they passed in.
        DelegatingPagerAdapter adapter = (ReversingAdapter) super.getAdapter();
        return adapter == null ? null : adapter.getDelegate();
    }

    private boolean isRtl() {
        return mLayoutDirection == View.LAYOUT_DIRECTION_RTL;
    }

    @Override
    public int getCurrentItem() {
        int currentItem = super.getCurrentItem();
        // super.getAdapter() returns the wrapper, and its count drives the mapping; without an
        // adapter the index is returned unchanged.
        PagerAdapter adapter = super.getAdapter();
        return adapter != null ? processingIndex(currentItem, adapter.getCount(), isRtl())
                : currentItem;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // item is logical and is converted to the visual index the superclass uses; for example,
        // logical 1 of 5 pages becomes visual 3 under RTL.
        PagerAdapter adapter = super.getAdapter();
        super.setCurrentItem(
                adapter != null ? processingIndex(item, adapter.getCount(), isRtl()) : item,
                smoothScroll);
    }

    @Override
    public void setCurrentItem(int item) {
        PagerAdapter adapter = super.getAdapter();
        super.setCurrentItem(adapter != null ? processingIndex(item, adapter.getCount(), isRtl()) : item);
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        // Null is allowed, and each callback then does nothing.
        mReversingOnPageChangeListener.mListener = listener;
    }

    /**
     * Maps between logical and visual indexes. Applying it twice returns the input, so it converts
     * in either direction; reversed with count 5, 0 maps to 4 and 4 maps to 0.
     */
    private static int processingIndex(int index, int count, boolean reverse) {
        if (reverse) return count - index - 1;
        return index;
    }

    /**
     * Positions from the superclass are visual; each override converts them to the delegate's
     * logical positions using the wrapper's own getCount().
     */
    private class ReversingAdapter extends DelegatingPagerAdapter {

        public ReversingAdapter(PagerAdapter delegate) {
            super(delegate);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, processingIndex(position, getCount(), isRtl()), object);
        }

        @Override
        public float getPageWidth(int position) {
            return super.getPageWidth(processingIndex(position, getCount(), isRtl()));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, processingIndex(position, getCount(), isRtl()));
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, processingIndex(position, getCount(), isRtl()), object);
        }

        @Override
        public void refreshItem(Object shareItem, int position) {
            super.refreshItem(shareItem, processingIndex(position, getCount(), isRtl()));
        }
    }

    private class ReversingOnPageChangeListener implements OnPageChangeListener {
        OnPageChangeListener mListener;

        @Override
        public void onPageScrolled(int pageIndex, float positionOffset, int positionOffsetPixels) {
            if (mListener != null) {
                PagerAdapter adapter = ShareViewPager.super.getAdapter();
                // Only a nonzero offset under RTL falls between two pages and needs reversing; at
                // offset 0 the plain mapping below is exact. With 5 pages, visual page 1 at offset
                // 0.25 is reported as logical page 2 at offset 0.75.
                if (adapter != null && isRtl() && positionOffset > 0) {
                    // Between visual pages p and p + 1 lie logical pages count - 2 - p and
                    // count - 1 - p, so the logical offset runs the other way.
                    mListener.onPageScrolled(adapter.getCount() - pageIndex - 2, 1 - positionOffset,
                            getWidth() - positionOffsetPixels);
                } else {
                    // Also taken when there is no adapter, and pageIndex is then passed on as it
                    // is.
                    mListener.onPageScrolled(
                            adapter != null ? processingIndex(pageIndex, adapter.getCount(), isRtl()) : pageIndex,
                            positionOffset, positionOffsetPixels);
                }
            }
        }

        @Override
        public void onPageSelected(int pageIndex) {
            if (mListener != null) {
                PagerAdapter adapter = ShareViewPager.super.getAdapter();
                mListener.onPageSelected(
                        adapter != null ? processingIndex(pageIndex, adapter.getCount(), isRtl()) : pageIndex);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mListener != null) {
                // Scroll state carries no index, so it is forwarded unchanged.
                mListener.onPageScrollStateChanged(state);
            }
        }
    }
}
