// Stand-in for the MoEngage SDK's push payload helper: logs the payload.
package com.moengage.pushbase.push;

import android.os.Bundle;
import android.util.Log;

public class PushPayloadLogger {

    private static final String TAG = "PushPayload";

    public static void log(Bundle pushPayload) {
        if (pushPayload == null) {
            return;
        }
        for (String key : pushPayload.keySet()) {
            Log.v(TAG, key + " : " + pushPayload.get(key));
        }
    }
}
