/*
 * Sends error-level messages to the Android log under the given tag.
 */
package com.kwai.common.internal.log;

import android.util.Log;

public class Flog {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
