// Stand-in for firebase-jobdispatcher's Driver, which can't be had here.
package com.firebase.jobdispatcher;

/**
 * Hands jobs to whatever runs them.
 */
public interface Driver {
    /**
     * Returns FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS when the job was handed on.
     */
    int schedule(Job job);
}
