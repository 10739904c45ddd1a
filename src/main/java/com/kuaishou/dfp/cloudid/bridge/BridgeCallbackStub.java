package com.kuaishou.dfp.cloudid.bridge;

import com.kuaishou.dfp.BridgeCallBack;

import java.util.ArrayList;
import java.util.List;

/**
 * The callback binder the manager registers with the bridge service. Messages from the service
 * are handed to the manager's callbacks on the main thread.
 */
class BridgeCallbackStub extends BridgeCallBack.Stub {
    private final DfpBridgeManager manager;

    BridgeCallbackStub(DfpBridgeManager manager) {
        this.manager = manager;
    }

    @Override
    public void onMessage(final String message) {
        if (manager.mainHandler == null) {
            return;
        }
        manager.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<DfpBridgeCallBack> callBacks = new ArrayList<>(manager.callBacks);
                for (DfpBridgeCallBack callBack : callBacks) {
                    callBack.onMessage(message);
                }
            }
        });
    }
}
