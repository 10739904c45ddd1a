package com.kwai.allin.ad.base;

import java.util.Map;

/**
 * Logging for the ad module, with the tag prefixed by "allin_ad_".
 */
public class Log {
    private static final String PREFIX = "allin_ad_";

    public static void d(String tag, String msg) {
        android.util.Log.d(PREFIX + tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(PREFIX + tag, msg);
    }

    /** Logs an event with its fields. */
    public static void report(String event, Map<String, String> params) {
        android.util.Log.i(PREFIX + "report", event + " " + params);
    }
}
