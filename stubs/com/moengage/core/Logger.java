// Stand-in for the MoEngage SDK's Logger: hands each log line to the LogExecutor that LogManager plugs in.
package com.moengage.core;

import android.util.Log;

import com.moengage.core.logger.LogExecutor;

/**
 * Until an executor is set, log lines go nowhere.
 */
public class Logger {

    private static volatile LogExecutor logExecutor;

    public static void setLogExecutor(LogExecutor executor) {
        logExecutor = executor;
    }

    public static void verbose(String message) {
        log(Log.VERBOSE, message, null);
    }

    public static void debug(String message) {
        log(Log.DEBUG, message, null);
    }

    public static void debug(String message, Throwable throwable) {
        log(Log.DEBUG, message, throwable);
    }

    public static void info(String message) {
        log(Log.INFO, message, null);
    }

    public static void warn(String message) {
        log(Log.WARN, message, null);
    }

    public static void warn(String message, Throwable throwable) {
        log(Log.WARN, message, throwable);
    }

    public static void error(String message, Throwable throwable) {
        log(Log.ERROR, message, throwable);
    }

    private static void log(int priority, String message, Throwable throwable) {
        LogExecutor executor = logExecutor;
        if (executor != null) {
            executor.log(priority, message, throwable);
        }
    }
}
