/*
 * Feeds items to a LoadingManager one at a time by posting itself to the thumbnail screen's queue,
 * so each loadContent call runs as its own step. startLoading snapshots the count and starts at
 * index 0. Each run loads one index and reposts until the count is reached, the flag is cleared,
 * or the service task stops.
 */
package com.miui.contentextension.utils;

import com.miui.contentextension.services.TextContentExtensionService;

public class LoadingDelegate implements Runnable {
    private LoadingManager mLoadingManager;
    private int mCounter;
    private boolean mIsLoading = false;
    private int mItemsCount;

    private TextContentExtensionService mService;

    public LoadingDelegate(LoadingManager manager, TextContentExtensionService service) {
        mLoadingManager = manager;
        mService = service;
    }

    public void startLoading() {
        if (mService.isTaskRunning()) {
            mItemsCount = mLoadingManager.getCount();
            if (mItemsCount <= 0) {
                return;
            }

            mCounter = 0;
            mIsLoading = true;
            mService.getRecommendationThumbnailScreen().post(this);
            mLoadingManager.onLoadingStart();
        }
    }

    public void stopLoading() {
        if (mService != null && mService.isTaskRunning()) {
            mService.getRecommendationThumbnailScreen().removeCallbacks(this);
        }
        mIsLoading = false;
    }

    public void run() {
        // stopLoading clears this flag, so a run already dequeued returns without loading.
        if (!mIsLoading) {
            return;
        }

        mLoadingManager.loadContent(mCounter);
        mCounter++;
        // With 3 items, runs load 0, 1 and 2; after index 2 the counter is 3 and stopLoading ends
        // the cycle.
        if (mCounter < mItemsCount
                && mIsLoading
                && mService.isTaskRunning()) {
            mService.getRecommendationThumbnailScreen().post(this);
        } else {
            stopLoading();
        }
    }

    public interface LoadingManager {
        void loadContent(int i);

        void onLoadingStart();

        int getCount();
    }
}
