package com.kwai.allin.ad;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Holds the application context and the main activity.
 */
public class LifeUtil {
    private static final LifeUtil INSTANCE = new LifeUtil();
    private Context mAppContext;
    private WeakReference<Activity> mMainActivity = new WeakReference<>(null);

    public static LifeUtil getInstance() {
        return INSTANCE;
    }

    /** Keeps the application context; an activity is also kept as the main activity. */
    public void init(Context context) {
        mAppContext = context.getApplicationContext();
        if (context instanceof Activity) {
            mMainActivity = new WeakReference<>((Activity) context);
        }
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public Activity getMainActivity() {
        return mMainActivity.get();
    }
}
