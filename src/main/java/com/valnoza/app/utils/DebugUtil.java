/*
 * Writes debug messages to the Android log under the one tag "valnoza".
 */
package com.valnoza.app.utils;

import android.util.Log;

public class DebugUtil {
    private static final String TAG = "valnoza";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
