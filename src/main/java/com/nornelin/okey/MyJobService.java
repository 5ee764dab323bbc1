/*
 * Firebase JobDispatcher service whose job only logs a message. onStartJob returns false, meaning
 * no background work is left running, and onStopJob returns false, so a stopped job is not
 * rescheduled.
 */
package com.nornelin.okey;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class MyJobService extends JobService {

    private static final String TAG = "MyJobService";

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Log.d(TAG, "Performing long running task in scheduled job");
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
