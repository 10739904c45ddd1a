package com.kuaishou.dfp.collect;

import com.kuaishou.dfp.envdetect.EnvDetector;
import com.kuaishou.dfp.util.Logger;
import com.kuaishou.dfp.util.task.Task;

/**
 * Checks the environment and keeps the result, for isEnvSafe and the next init.
 */
class EnvCheckTask extends Task {
    final DfpManager manager;

    EnvCheckTask(DfpManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            boolean safe = EnvDetector.isSafe(manager.getContext());
            manager.envInfo.envSafe = safe;
            new DidStore(manager.getContext()).setEnvSafe(safe);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }
}
