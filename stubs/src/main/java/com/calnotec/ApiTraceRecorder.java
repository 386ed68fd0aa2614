/*
 * Stand-in for the account SDK's API trace recorder com.calnotec.ApiTraceRecorder, which no
 * registry serves: there is no trace upload here, so each record goes to the log under its key.
 */
package com.calnotec;

import android.util.Log;

public class ApiTraceRecorder {

    public void record(String key, Object result) {
        Log.i("ApiTraceRecorder", key + ": " + result);
    }
}
