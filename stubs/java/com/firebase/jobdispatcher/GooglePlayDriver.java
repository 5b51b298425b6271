// Stand-in for firebase-jobdispatcher's GooglePlayDriver, which can't be had here: it starts
// the job's service at once instead of asking Google Play services.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

/**
 * Runs a job by starting its JobService with an ACTION_EXECUTE intent that carries the job's
 * tag and extras. The trigger window, lifetime and constraints are not waited for.
 */
public final class GooglePlayDriver implements Driver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    @Override
    public int schedule(Job job) {
        Intent intent = new Intent(JobService.ACTION_EXECUTE);
        intent.setClassName(this.context, job.getService());
        intent.putExtra(JobService.EXTRA_TAG, job.getTag());
        intent.putExtra(JobService.EXTRA_EXTRAS, job.getExtras());
        return this.context.startService(intent) != null
                ? FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS
                : FirebaseJobDispatcher.SCHEDULE_RESULT_UNKNOWN_ERROR;
    }
}
