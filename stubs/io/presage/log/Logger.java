// Stand-in for the Presage SDK class io.presage.log.Logger: writes to android.util.Log.
package io.presage.log;

import android.util.Log;

public final class Logger {

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
