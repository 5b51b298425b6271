// Stand-in for firebase-jobdispatcher's Trigger, which can't be had here.
package com.firebase.jobdispatcher;

/**
 * Makes job triggers.
 */
public final class Trigger {
    private Trigger() {
    }

    public static JobTrigger executionWindow(int windowStart, int windowEnd) {
        return new JobTrigger(windowStart, windowEnd);
    }
}
