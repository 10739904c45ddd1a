package com.kwai.common;

import android.app.Activity;

/**
 * Lifecycle listener with empty callbacks, registered through KwaiGameSDK and called by
 * ActivityLifeCycleManager. Subclasses override what they need.
 */
public class ActivityLifeCycleListenerImpl {

    public void onResume(Activity activity) {
    }
}
