// Stand-in for the MoEngage SDK's Utils: the clock, blank checks and time formatting the SDK's parts call.
package com.moengage.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * True for null, empty or whitespace only.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * The current time as ISO 8601 in UTC.
     */
    public static String currentDateTime() {
        return getFormattedTime(getCurrentTimeMillis());
    }

    /**
     * The given epoch milliseconds as ISO 8601 in UTC.
     */
    public static String getFormattedTime(long timeMillis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timeMillis));
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
