/*
 * Thin wrappers that map log, logDebug, logWarn and logError to Log.i, Log.d, Log.w and Log.e,
 * adding no filtering or formatting.
 */
package com.belritro.xiaobo.util;

import android.util.Log;

/**
 * Writes to the Android log under the given tag.
 */
public class Logger {

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logWarn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }
}
