/*
 * Builds the device report from a full collection and queues it with ReportManager under event
 * "900102". The "rp" policy is checked on each run, so turning the policy off stops reports that
 * are still waiting to run.
 */
package com.kuaishou.dfp.collect;

import com.kuaishou.dfp.common.report.ReportManager;
import com.kuaishou.dfp.util.Logger;
import com.kuaishou.dfp.util.task.Task;

import org.json.JSONObject;

/**
 * The device report: with reporting on, the full collection goes to ReportManager.
 */
class DelayedRpTask extends Task {
    final DfpManager manager;

    DelayedRpTask(DfpManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            // Checked at run time, not at scheduling.
            if (!manager.config.isReportEnabled()) {
                Logger.debug("rp closed!");
                return;
            }
            // The full collection blocks until both collect tasks finish; a timeout throws and is
            // only logged below.
            JSONObject info = new JSONObject(DeviceIdentity.getInstance().collect(manager.getContext(), manager.envInfo, true));
            ReportManager.getInstance(manager.getContext()).add("900102", info.toString());
        } catch (Throwable e) {
            Logger.error(e);
        }
    }
}
