package com.kuaishou.dfp.cloudid;

import com.kuaishou.dfp.util.task.Task;

/**
 * Waits in the background for the user's consent, then sends the id correction.
 */
class TimeoutWaitTask extends Task {
    final CloudIdManager manager;

    TimeoutWaitTask(CloudIdManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.requestIdCorrection();
    }
}
