/*
 * Activity creation and destruction keep the recorded list in step, and resume is the only other
 * callback that acts: it goes to each listener in the order added. exitApp finishes what the list
 * holds plus GlobalData's main activity before ending the process.
 */
package com.kwai.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered with the Application by KwaiGameSDK.init. Keeps the live activities for exitApp and
 * passes onResume to the listeners added through KwaiGameSDK.
 */
public class ActivityLifeCycleManager implements Application.ActivityLifecycleCallbacks {
    private static final ActivityLifeCycleManager INSTANCE = new ActivityLifeCycleManager();
    private final List<Activity> activities = new ArrayList<>();
    private final List<ActivityLifeCycleListenerImpl> listeners = new ArrayList<>();

    public static ActivityLifeCycleManager getInstance() {
        return INSTANCE;
    }

    void addListener(ActivityLifeCycleListenerImpl listener) {
        // Null and a listener already added are ignored, so each listener gets onResume once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void removeListener(ActivityLifeCycleListenerImpl listener) {
        listeners.remove(listener);
    }

    /**
     * Finishes every known activity, the main activity included (it was created before this
     * manager was registered), then kills the process.
     */
    public void exitApp() {
        Activity main = GlobalData.getMainActivity();
        // The contains check keeps the main activity from being finished twice when it was
        // recorded.
        if (main != null && !activities.contains(main)) {
            main.finish();
        }
        // Iterating over a copy keeps the loop going even if finishing changes the list.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
        // Ends the process at once, without waiting for the finished activities to be destroyed.
        Process.killProcess(Process.myPid());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The copy lets a listener remove itself from inside onResume.
        for (ActivityLifeCycleListenerImpl listener : new ArrayList<>(listeners)) {
            listener.onResume(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }
}
