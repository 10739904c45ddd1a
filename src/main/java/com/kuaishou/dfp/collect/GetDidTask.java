/*
 * Adapts QuickDidTask to a ResponseDfpCallback for getDidAsync. It runs QuickDidTask in place and
 * passes on only the did or the error.
 */
package com.kuaishou.dfp.collect;

import com.kuaishou.dfp.ResponseDfpCallback;
import com.kuaishou.dfp.ResponseDidCallback;
import com.kuaishou.dfp.util.task.Task;

/**
 * DfpManager.getDidAsync: the did of QuickDidTask, handed on through a ResponseDfpCallback.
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
        // Runs on this task's thread, not as a new task; generateOnly false means the proxies and
        // the bridge are told the did.
        new QuickDidTask(manager, new ResponseDidCallback() {
            @Override
            public void onGetDid(String did, int didTag, String decision) {
                // The tag and decision are dropped; only the did reaches the caller.
                callback.onSuccess(did);
            }

            @Override
            public void onError(int code, String message) {
                callback.onFailed(code, message);
            }
        }, false).run();
    }
}
