package com.kuaishou.dfp.collect;

import android.content.Context;

import com.kuaishou.dfp.util.Logger;

/**
 * Keeps the last dfp error; the next collection sends it in field "8" of k93.
 */
class ErrorReporter {
    static volatile String lastError = "";

    private static final ErrorReporter INSTANCE = new ErrorReporter();

    static ErrorReporter getInstance(Context context) {
        return INSTANCE;
    }

    void report(int code, String message) {
        String first = message == null ? "" : message.split("\n", 2)[0];
        lastError = code + ":" + first;
        Logger.error(lastError);
    }
}
