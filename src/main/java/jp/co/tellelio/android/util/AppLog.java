package jp.co.tellelio.android.util;

import android.util.Log;

/**
 * Log output of the app under one tag.
 */
public class AppLog {

    private static final String TAG = "SlowMotion";

    /**
     * Logs the class and method that called this.
     */
    public static void logCaller() {
        final StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d(TAG, caller.getClassName() + "#" + caller.getMethodName());
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }
}
