package com.kuaishou.dfp.hostproxy;

/**
 * Handed in by the host: told the tag of each new did.
 */
public interface DfpDidTagProxy {
    void onDidTag(String didTag);
}
