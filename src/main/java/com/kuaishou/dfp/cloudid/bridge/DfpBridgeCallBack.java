package com.kuaishou.dfp.cloudid.bridge;

/**
 * Stand-in for the listener that receives bridge messages (e.g. "new_did") on the main thread.
 */
public interface DfpBridgeCallBack {
    void onMessage(String message);
}
