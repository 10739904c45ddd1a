package com.kwai.common.internal.report;

import com.kwai.common.internal.log.Flog;

import java.util.Map;

/**
 * Event reporting. There is no report channel here, so events go to the log.
 */
public class Statics {
    private static final String TAG = "Statics";

    public static void privacyDialogEvent(String event, Map<String, String> params) {
        Flog.e(TAG, "privacyDialogEvent: " + event + " " + params);
    }
}
