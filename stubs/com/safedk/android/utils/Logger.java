/*
 * Stand-in for SafeDK's logger, outside code that no registry serves: it writes through
 * android.util.Log.
 */
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {

    private static final String TAG = "SafeDK";

    private Logger() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
