package com.kuaishou.dfp.collect;

import com.kuaishou.dfp.ResponseDfpCallback;
import com.kuaishou.dfp.util.DidUtils;
import com.kuaishou.dfp.util.task.Task;

import java.util.concurrent.TimeUnit;

/**
 * DfpManager.getDidAsync: waits for init, runs the full collection and hands on the did.
 */
class GetDidTask extends Task {
    final DfpManager manager;
    final ResponseDfpCallback callback;

    GetDidTask(DfpManager manager, ResponseDfpCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            manager.initLatch.await(QuickDidTask.INIT_WAIT_SECONDS, TimeUnit.SECONDS);
            if (DfpManager.processFlag == 0) {
                callback.onFailed(DfpManager.ERR_NOT_MAIN, "did only in main process");
                return;
            }
            if (manager.envInfo == null) {
                callback.onFailed(DfpManager.ERR_NO_CONTEXT, "init first");
                return;
            }
            callback.onSuccess(DeviceIdentity.getInstance().collectDid(manager, false));
        } catch (Throwable e) {
            callback.onFailed(DfpManager.ERR_RUNTIME, DidUtils.getStackTrace(e));
        }
    }
}
