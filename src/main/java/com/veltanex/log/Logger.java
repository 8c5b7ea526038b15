/*
 * Writes SDK exceptions to the Android error log under one fixed tag.
 */
package com.veltanex.log;

import android.util.Log;

/**
 * The SDK's log.
 */
public class Logger {

    private static final String TAG = "veltanex";

    public static void error(Exception e) {
        // A null message is logged as the text "null".
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
