package com.kwai.common;

import android.app.Activity;
import android.content.Context;

/**
 * The game's main activity and the application context, set by KwaiGameSDK.init.
 */
public class GlobalData {
    private static Activity mainActivity;
    private static Context context;

    static void setMainActivity(Activity activity) {
        mainActivity = activity;
        context = activity.getApplicationContext();
    }

    public static Activity getMainActivity() {
        return mainActivity;
    }

    public static Context getContext() {
        return context;
    }
}
