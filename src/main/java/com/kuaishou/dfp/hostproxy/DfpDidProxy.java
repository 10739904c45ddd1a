package com.kuaishou.dfp.hostproxy;

/**
 * Handed in by the host: told each new did.
 */
public interface DfpDidProxy {
    void onDid(String did);
}
