/*
 * Builds the header map for network requests: a fixed source tag, the current time in epoch
 * milliseconds, and the device ID from UserApi only when it is non-empty. Each call creates a
 * fresh map and a fresh timestamp.
 */
package com.fentalin.network;

import com.fentalin.services.UserApi;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RequestHeaders {

    public static Map<String, String> buildHeaders() { 
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("X-Source", "android");
        headerMap.put("X-Timestamp", currentTimestamp());
        if (!UserApi.adjustDeviceId.isEmpty()) {
            headerMap.put("X-Adjust-Device-Id", UserApi.adjustDeviceId);
        }
        return headerMap;
    }

    public static String currentTimestamp() {
        return String.valueOf(new Date().getTime());

    }
}
