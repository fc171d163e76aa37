/*
 * Tags log lines with the calling file, method and line, taken from a fresh stack trace. Because
 * isEnabled returns false, both log methods skip all work.
 */
package com.garvetor.SuperReal.util;

import android.util.Log;

/**
 * 打印日志
 */
public class DebugLog {

    public static boolean isEnabled() {
        return false;
    }

    static int lineNumber;
    static String methodName;
    static String fileName;

    private static String formatMessage(String value) {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(methodName).append(":").append(lineNumber)
                .append("]").append(value);
        return sb.toString();
    }

    private static void captureCaller(StackTraceElement[] es) {
        // Element 0 is the log method that created the Throwable, so element 1 is its caller; the
        // results go into static fields that formatMessage then reads.
        fileName = es[1].getFileName();
        methodName = es[1].getMethodName();
        lineNumber = es[1].getLineNumber();
    }

    public static void logError(String message) {
        if (isEnabled()) {
            captureCaller(new Throwable().getStackTrace());
            Log.e(fileName, formatMessage(message));
        }
    }

    public static void logDebug(String message) {
        if (isEnabled()) {
            captureCaller(new Throwable().getStackTrace());
            Log.d(fileName, formatMessage(message));
        }
    }

}
