// Stand-in for the MoEngage SDK's LogExecutor: writes the SDK's log lines to the Android log.
package com.moengage.core.logger;

import android.util.Log;

public class LogExecutor {

    static final String TAG = "MoEngage";

    public void log(int priority, String message, Throwable throwable) {
        Log.println(priority, TAG,
                throwable == null ? message : message + '\n' + Log.getStackTraceString(throwable));
    }
}
