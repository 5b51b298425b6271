// Stand-in for firebase-jobdispatcher's JobService, which can't be had here.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that runs a job started by GooglePlayDriver. onStartJob runs on the main thread;
 * returning true keeps the service until jobFinished, returning false stops it.
 */
public abstract class JobService extends Service {
    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_TAG = "tag";
    static final String EXTRA_EXTRAS = "extras";

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    /**
     * Ends the job and stops the service. needsReschedule is not acted on.
     */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_EXECUTE.equals(intent.getAction())) {
            JobParameters job = new Job.Builder()
                    .setService(getClass())
                    .setTag(intent.getStringExtra(EXTRA_TAG))
                    .setExtras(intent.getBundleExtra(EXTRA_EXTRAS))
                    .build();
            if (!onStartJob(job)) {
                stopSelf(startId);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
