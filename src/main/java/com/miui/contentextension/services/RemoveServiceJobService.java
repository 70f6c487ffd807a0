/*
 * Stops this package's text content extension service when the job runs, by calling stopService on
 * an intent for its action. It logs whether a running instance was stopped, and only logs any
 * exception.
 */
package com.miui.contentextension.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.miui.contentextension.utils.LogUtils;

public class RemoveServiceJobService extends JobService {

    private static final String TAG = "RemoveServiceJobService";

    @Override
    public boolean onStartJob(JobParameters params) {
        LogUtils.d(TAG, "onStartJob: " + params);
        try {
            Intent taplusIntent = new Intent("miui.intent.action.TEXT_CONTENT_EXTENSION");
            taplusIntent.setPackage("com.miui.contentextension");
            LogUtils.i(TAG, "stop TextContentExtensionServcie " + stopService(taplusIntent));
        } catch (Exception e) {
            LogUtils.e(TAG, "onStartJob", e);
        }

        // Returning false tells the scheduler the work finished synchronously, so jobFinished
        // never has to be called.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        LogUtils.d(TAG, "onStopJob: " + params);
        return false;
    }
}
