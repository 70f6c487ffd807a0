/*
 * Carries a feedback type and detail into an AsyncTask and reports the Boolean outcome on the main
 * thread to a FeedBackUtils.OnSubmitListener. The listener is held through a WeakReference, so a
 * caller that is gone is not kept alive; in that case the result is only logged.
 */
package com.miui.contentextension.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import miui.util.Log;

public class FeedBackSubmitAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private WeakReference<FeedBackUtils.OnSubmitListener> mListener;
    private String mType;
    private String mDetail;
    private Context mContext;

    public FeedBackSubmitAsyncTask(Context context, String type, String detail, FeedBackUtils.OnSubmitListener listener) {
        // Only the application context is kept, so the task does not hold the calling screen.
        mContext = context.getApplicationContext();
        mType = type;
        mDetail = detail;
        mListener = new WeakReference<>(listener);
    }

    protected Boolean doInBackground(Void... voidArr) {
        try {
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    protected void onPostExecute(Boolean result) {
        if (mListener.get() != null) {
            if (result) {
                mListener.get().onSubmitSuccessed();
            } else {
                mListener.get().onSubmitFailed();
            }
        } else {
            Log.i("Content.FeedBackSubmitAsyncTask", "weakreference listener is null");
        }
    }
}
