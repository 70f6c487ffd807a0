/*
 * Holds the views for a thumbnail pager and caches one view per position, so each position keeps
 * the same view instance. Subclasses supply the count, the per-position view and the inflation;
 * the base versions throw. getResultView sizes its cache from getCount and either reuses the
 * stored view or inflates a new one. startLoading hands off to the loading delegate, and readiness
 * flags record loading state.
 */
package com.miui.contentextension.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.utils.LoadingDelegate;

public class ThumbnailScreenAdapter extends BaseAdapter implements LoadingDelegate.LoadingManager {

    protected Context mContext;
    protected TextContentExtensionService mService;
    protected LoadingDelegate mLoadingItemsWorker;

    //check whether all image is ready; false unaware; true ready
    protected boolean mImageReady;

    //container all inflated view
    protected View[] mAllResultViews;
    protected LayoutInflater mInflater;

    protected boolean mSegmentReady;

    protected boolean mBusinessCardReady;

    protected boolean mRecommendationReady;

    /**
     * The cache is allocated with getCount slots on first use, and it only grows on a call for
     * position 0. For example, a 3-slot cache with a count of 5 becomes 5 slots, and the old 3
     * views are copied into the same indices. After the count grows, callers must therefore ask
     * for position 0 before any higher position.
     */
    protected View getResultView(int position) {

        View view;
        if (mAllResultViews == null) {
            mAllResultViews = new View[getCount()];
        } else if (position == 0 && mAllResultViews.length < getCount()) {
            View[] resultViews = new View[getCount()];
            System.arraycopy(mAllResultViews, 0, resultViews, 0, mAllResultViews.length);
            mAllResultViews = resultViews;
        }

        if (mAllResultViews[position] != null) {
            view = mAllResultViews[position];
        } else {
            view = inflateThumbnailView();
            mAllResultViews[position] = view;
        }

        return view;
    }

    @Override
    public long getItemId(int position) {
        // The base getItem returns null, so the id is -1 unless a subclass returns a view;
        // otherwise it is that view's id.
        final View view = getItem(position);
        return view == null ? -1 : view.getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Must be overridden, as must getCount and inflateThumbnailView.
        throw new RuntimeException("should call in child class");
    }

    protected View inflateThumbnailView() {
        throw new RuntimeException("should call in child class");
    }

    public TextContentExtensionService getService() {
        return mService;
    }

    public void startLoading() {
        // mLoadingItemsWorker is not assigned here, so a subclass must set it before this is
        // called or a NullPointerException follows.
        mLoadingItemsWorker.startLoading();
    }

    @Override
    public void onLoadingStart() {
    }

    @Override
    public int getCount() {
        throw new RuntimeException("should call in child class");
    }

    @Override
    public View getItem(int position) {
        return null;
    }


    public boolean isImageReady() {
        return mImageReady;
    }

}
