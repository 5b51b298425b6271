// Stand-in for firebase-jobdispatcher's RetryStrategy, which can't be had here.
package com.firebase.jobdispatcher;

/**
 * How a job asking for a reschedule would be retried; the stand-in carries it only.
 */
public final class RetryStrategy {
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy();

    private RetryStrategy() {
    }
}
