package com.torrenex.sdk.util;

import android.util.Log;

/**
 * SDK logging; quiet unless Loggable is set.
 */
public class LogUtils {

    public static boolean Loggable = false;

    public static void debug(String tag, String format, Object... args) {
        if (Loggable) {
            Log.d(tag, String.format(format, args));
        }
    }

    public static void debug(String tag, Throwable e) {
        if (Loggable) {
            Log.d(tag, e.getMessage(), e);
        }
    }

    public static void info(String tag, String format, Object... args) {
        if (Loggable) {
            Log.i(tag, String.format(format, args));
        }
    }
}
