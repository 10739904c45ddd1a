/*
 * Writes all SDK log lines under one tag. debug, info and warn print only while the static switch
 * set by setEnabled is on, whereas both error forms and exception always print.
 */
package com.kuaishou.dfp.util;

import android.util.Log;

/**
 * The DFP SDK logger: android.util.Log with a static debug switch.
 */
public class Logger {
    private static final String TAG = "kwai_dfp";

    private static boolean debug = false;

    public static void setEnabled(boolean enable) {
        debug = enable;
    }

    public static void debug(String msg) {
        if (debug) {
            // String.valueOf turns a null message into "null" instead of handing null to Log.
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void info(String msg) {
        if (debug) {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void warn(String msg) {
        if (debug) {
            Log.w(TAG, String.valueOf(msg));
        }
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void error(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void exception(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
