package com.kuaishou.dfp.cloudid.bridge;

/**
 * The listener that receives bridge messages (e.g. "new_did") on the main thread.
 */
public interface DfpBridgeCallBack {
    void onMessage(String message);
}
