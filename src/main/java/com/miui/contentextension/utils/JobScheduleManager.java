/*
 * Wraps the system JobScheduler behind a lazily created process-wide instance and schedules a job
 * only when no single pending job with that id exists. Scheduling and cancelling both lock on
 * sLock, so the existence check and the schedule or cancel that follows it do not interleave
 * between threads.
 */
package com.miui.contentextension.utils;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import java.util.List;

public class JobScheduleManager {
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance; the
     * application context is used so no activity is kept.
     */
    private static volatile JobScheduleManager mInstance;
    private static final Object sLock = new Object();
    private JobScheduler mJobScheduler;

    public JobScheduleManager(Context context) {
        mJobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    public static JobScheduleManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (JobScheduleManager.class) {
                if (mInstance == null) {
                    mInstance = new JobScheduleManager(context.getApplicationContext());
                }
            }
        }
        return mInstance;
    }

    public void scheduleJob(Context context, int jobId, JobInfo jobInfo) {
        synchronized (sLock) {
            // In debug builds any existing job is cancelled first, so the new JobInfo always
            // replaces it.
            if (LogUtils.DEBUG) {
                cancelJob(jobId);
            }
            if (!isJobExisting(mJobScheduler, jobId)) {
                // JobScheduler.schedule returns 1, RESULT_SUCCESS, on success.
                if (mJobScheduler.schedule(jobInfo) == 1) {
                    LogUtils.d("JobScheduleManager", "scheduleJob: success " + jobId);
                } else {
                    LogUtils.w("JobScheduleManager", "scheduleJob: failed " + jobId);
                }
            }
        }
    }

    public void cancelJob(int jobId) {
        synchronized (sLock) {
            if (isJobExisting(mJobScheduler, jobId)) {
                mJobScheduler.cancel(jobId);
                LogUtils.d("JobScheduleManager", "cancelJob: " + jobId);
            }
        }
    }

    /**
     * For example, two pending jobs with id 7 give a count of 2, so the id is cancelled and false
     * is returned, letting scheduleJob register one fresh job.
     */
    private boolean isJobExisting(JobScheduler jobScheduler, int jobId) {
        boolean existing = false;
        int count = 0;
        List<JobInfo> jobList = jobScheduler.getAllPendingJobs();
        if (jobList != null) {
            for (JobInfo jobInfo : jobList) {
                if (jobInfo != null && jobInfo.getId() == jobId) {
                    count++;
                    existing = true;
                }
            }
        }
        // duplicated pending jobs are all cancelled and reported as missing
        if (count > 1) {
            jobScheduler.cancel(jobId);
            existing = false;
        }
        LogUtils.d("JobScheduleManager", "isJobExisting: " + existing + " " + jobId);
        return existing;
    }


}
