// Stand-in for firebase-jobdispatcher's JobTrigger, which can't be had here.
package com.firebase.jobdispatcher;

/**
 * When a job may run: from windowStart to windowEnd seconds after scheduling.
 */
public class JobTrigger {
    private final int windowStart;
    private final int windowEnd;

    JobTrigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }
}
