/*
 * Starts feedback submission with at most one task tracked in a static field. An empty type does
 * nothing and a missing network shows a toast. Otherwise a running earlier task is cancelled
 * before the new one runs on the thread pool.
 */
package com.miui.contentextension.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.miui.contentextension.R;

public class FeedBackUtils {
    private static FeedBackSubmitAsyncTask mSubmitAsyncTask;

    public interface OnSubmitListener {
        void onSubmitFailed();

        void onSubmitSuccessed();
    }

    public static void submitFeedBackWithAnsycTask(Context context, String type, String detail, OnSubmitListener listener) {
        if (!TextUtils.isEmpty(type)) {
            if (Network.isNetWorkConnected(context)) {
                onDestroy();
                mSubmitAsyncTask = new FeedBackSubmitAsyncTask(context, type, detail, listener);
                mSubmitAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                return;
            }
            ToastUtils.showToast(context, context.getString(R.string.network_error));
        }
    }

    /**
     * Only a task in the RUNNING state is cancelled; a pending or finished one is left alone.
     */
    public static void onDestroy() {
        if (mSubmitAsyncTask != null && mSubmitAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            mSubmitAsyncTask.cancel(true);
        }
    }
}
