package com.kuaishou.dfp.cloudid;

import com.kuaishou.dfp.util.task.Task;

/**
 * After consent: hands the host the did that requestIdCorrection chose and saves it when the
 * callback fired.
 */
class UserAgreeTask extends Task {
    final CloudIdManager manager;

    UserAgreeTask(CloudIdManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.invokeDidCallback(manager.odid, manager.didTag, manager.decision)) {
            manager.saveDid(manager.odid, manager.didTag);
        }
    }
}
