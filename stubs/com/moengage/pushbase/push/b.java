// Stand-in for the MoEngage SDK's push payload helper com.moengage.pushbase.push.b: j logs the payload.
package com.moengage.pushbase.push;

import android.os.Bundle;
import android.util.Log;

public class b {

    private static final String TAG = "PushPayload";

    public static void j(Bundle pushPayload) {
        if (pushPayload == null) {
            return;
        }
        for (String key : pushPayload.keySet()) {
            Log.v(TAG, key + " : " + pushPayload.get(key));
        }
    }
}
