package com.kuaishou.dfp;

/**
 * The game's callback for a did: the did, its tag and the decision behind it.
 */
public interface ResponseDidCallback {
    void onGetDid(String did, int didTag, String decision);

    void onError(int code, String message);
}
