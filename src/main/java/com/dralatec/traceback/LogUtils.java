/*
 * Thin wrappers over android.util.Log at debug and error level; String.valueOf makes a null
 * message log as the text null.
 */
package com.dralatec.traceback;

import android.util.Log;

public final class LogUtils {

    private LogUtils() {
    }

    public static void LogDebug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void LogError(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void LogError(String tag, String message, Throwable error) {
        Log.e(tag, String.valueOf(message), error);
    }
}
