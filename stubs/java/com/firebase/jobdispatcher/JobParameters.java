// Stand-in for firebase-jobdispatcher's JobParameters, which can't be had here.
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * What a running job is told about itself.
 */
public interface JobParameters {
    String getService();

    String getTag();

    Bundle getExtras();
}
