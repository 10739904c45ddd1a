/*
 * Produces the did for DfpManager.getDid. It waits for init, refuses outside the flagged process
 * or without envInfo, then runs a full collection through collectDid and reports the did, its tag
 * and the decision "0". Every failure, including one thrown by the callback, ends in onError.
 */
package com.kuaishou.dfp.collect;

import com.kuaishou.dfp.ResponseDidCallback;
import com.kuaishou.dfp.util.DidUtils;
import com.kuaishou.dfp.util.task.Task;

import java.util.concurrent.TimeUnit;

/**
 * DfpManager.getDid: waits for init, runs the full collection and hands the did to the caller.
 */
class QuickDidTask extends Task {
    static final long INIT_WAIT_SECONDS = 10;

    final DfpManager manager;
    final ResponseDidCallback callback;
    final boolean generateOnly;

    QuickDidTask(DfpManager manager, ResponseDidCallback callback, boolean generateOnly) {
        this.manager = manager;
        this.callback = callback;
        this.generateOnly = generateOnly;
    }

    @Override
    public void run() {
        try {
            // The await result is ignored: after 10 seconds the task goes on, and only the checks
            // below catch an init that has not finished.
            manager.initLatch.await(INIT_WAIT_SECONDS, TimeUnit.SECONDS);
            if (DfpManager.processFlag == 0) {
                callback.onError(DfpManager.ERR_NOT_MAIN, "did only in main process");
                return;
            }
            if (manager.envInfo == null) {
                callback.onError(DfpManager.ERR_NO_CONTEXT, "init first");
                return;
            }
            String did = DeviceIdentity.getInstance().collectDid(manager, generateOnly);
            // getDidTag gives "3", or CloudIdManager.ID_NONE when no did exists; a tag that is not
            // numeric makes parseInt throw and leads to onError below.
            callback.onGetDid(did, Integer.parseInt(DeviceIdentity.getInstance().getDidTag()), "0");
        } catch (Throwable e) {
            // The full stack trace of the failure becomes the error message.
            callback.onError(DfpManager.ERR_RUNTIME, DidUtils.getStackTrace(e));
        }
    }
}
