/*
 * Wraps the Android log calls so a message can be passed as several parts, which are joined into
 * one string at every level from verbose to error; there is also a helper for a long toast.
 */
package com.brivaro.icvss.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Tagged logging; the parts after the tag are joined into one message.
 */
public class ELog {

    /**
     * Parts are appended with no separator, so ("id=", 5) gives "id=5", and a null part appears as
     * "null".
     */
    private static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    public static void v(String tag, Object... parts) {
        Log.v(tag, join(parts));
    }

    public static void d(String tag, Object... parts) {
        Log.d(tag, join(parts));
    }

    public static void i(String tag, Object... parts) {
        Log.i(tag, join(parts));
    }

    public static void w(String tag, Object... parts) {
        Log.w(tag, join(parts));
    }

    public static void e(String tag, Object... parts) {
        Log.e(tag, join(parts));
    }

    public static void showToastLong(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
