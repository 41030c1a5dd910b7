/*
 * Static logging helpers over android.util.Log. The debug-level calls and debugError write only
 * while the public static debugEnabled flag is set; warn, error and logException always write.
 */
package com.cysarel.util;

import android.util.Log;

public class AdLogger {

    /**
     * Turns on debug logs and WebView contents debugging.
     */
    public static boolean debugEnabled;

    public static void debug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void debug(String tag, String msg, Throwable tr) {
        if (debugEnabled) {
            Log.d(tag, msg, tr);
        }
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void logException(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /**
     * This logs at error level, but only while debugEnabled is set, unlike error(), which always
     * logs.
     */
    public static void debugError(String tag, String msg, Throwable tr) {
        if (debugEnabled) {
            Log.e(tag, msg, tr);
        }
    }
}
