/*
 * Runs a config reload as a scheduled job. onStartJob launches a CloudSyncTask, which calls
 * reloadAllConfigsIfNeed on a background thread. Back on the main thread, the task reports every
 * job it was given as finished. The job stays open between those two steps because onStartJob
 * returns true.
 */
package com.miui.contentextension.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;

import com.miui.contentextension.data.common.ContentExtensionConfig;
import com.miui.contentextension.utils.LogUtils;

public class CloudSyncJobService extends JobService {
    private static final String TAG = "Taplus.CloudSyncJobService";

    private CloudSyncTask cloudSyncTask = new CloudSyncTask();

    @Override
    public boolean onStartJob(JobParameters params) {
        LogUtils.d(TAG, "onStartJob: " + params);
        // An AsyncTask runs at most once and executing it again throws, so a task that has
        // already been started is replaced by a new one before launching.
        if (cloudSyncTask.getStatus() != AsyncTask.Status.PENDING) {
            cloudSyncTask = new CloudSyncTask();
        }
        cloudSyncTask.execute(new JobParameters[]{params});
        // True tells the system the work goes on after this returns, so the job is held until
        // jobFinished runs in onPostExecute.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        LogUtils.d(TAG, "onStopJob: " + params);
        // False asks the system not to reschedule a stopped job; the running task is not cancelled
        // here.
        return false;
    }

    private class CloudSyncTask extends AsyncTask<JobParameters, Void, JobParameters[]>{

        @Override
        protected JobParameters[] doInBackground(JobParameters... params) {
            ContentExtensionConfig.getInstance(CloudSyncJobService.this)
                    .reloadAllConfigsIfNeed();
            // The parameters pass through unchanged so onPostExecute knows which jobs to finish.
            return params;
        }

        @Override
        protected void onPostExecute(JobParameters[] result) {
            for(JobParameters param : result) {
                // False means the job is done and is not rescheduled.
                jobFinished(param, false);
            }
        }
    }
}
