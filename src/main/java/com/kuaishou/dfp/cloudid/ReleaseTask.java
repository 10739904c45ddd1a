/*
 * A background task that holds the CloudIdManager's lock while it sets the retry state and makes
 * sure the manager has one network-change receiver and one running RetryController. Each field is
 * created only while it is null, so running the task again keeps the existing receiver and timer.
 * Any throwable is logged, not rethrown.
 */
package com.kuaishou.dfp.cloudid;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.kuaishou.dfp.receiver.NetworkReceiver;
import com.kuaishou.dfp.util.ConfigSyncer;
import com.kuaishou.dfp.util.Logger;
import com.kuaishou.dfp.util.RetryController;
import com.kuaishou.dfp.util.task.Task;

/**
 * Sets up the retries of a start that sends requests: NetworkReceiver retries when the network
 * comes back, RetryController on a timer; CloudIdManager.release stops both.
 */
class ReleaseTask extends Task {
    final CloudIdManager manager;

    ReleaseTask(CloudIdManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            synchronized (manager) {
                ConfigSyncer.setRetryState(manager.context, 1, true);
                // The receiver is stored on the manager and registered for CONNECTIVITY_ACTION on
                // its context; the null check under the lock keeps this task from registering a
                // second one.
                if (manager.networkReceiver == null) {
                    manager.networkReceiver = new NetworkReceiver();
                    manager.context.registerReceiver(manager.networkReceiver,
                            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                }
                // start is called only on a newly made controller, so a repeat run does not start
                // a second timer.
                if (manager.retryTask == null) {
                    manager.retryTask = new RetryController(manager);
                    manager.retryTask.start();
                }
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }
}
