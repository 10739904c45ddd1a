package com.kwai.common;

import android.app.Activity;

import com.kwai.common.utils.DataUtil;

/**
 * SDK entry: the game hands in its main activity, app id and channel.
 */
public class KwaiGameSDK {

    /**
     * Call once from the main activity's onCreate. Registers ActivityLifeCycleManager with the
     * Application so lifecycle listeners and exitApp work.
     */
    public static void init(Activity mainActivity, String appId, String channel) {
        GlobalData.setMainActivity(mainActivity);
        DataUtil.setAppInfo(appId, channel);
        mainActivity.getApplication().registerActivityLifecycleCallbacks(ActivityLifeCycleManager.getInstance());
    }

    public static void addActivityLifeCycleListener(ActivityLifeCycleListenerImpl listener) {
        ActivityLifeCycleManager.getInstance().addListener(listener);
    }

    public static void removeActivityLifeCycleListener(ActivityLifeCycleListenerImpl listener) {
        ActivityLifeCycleManager.getInstance().removeListener(listener);
    }
}
