package com.kuaishou.dfp;

/**
 * The game's callback for DfpManager.getDidAsync.
 */
public interface ResponseDfpCallback {
    void onSuccess(String did);

    void onFailed(int code, String message);
}
