// Stand-in for the MoEngage SDK's Utils: string and time helpers.
package com.moengage.core;

public class Utils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }
}
