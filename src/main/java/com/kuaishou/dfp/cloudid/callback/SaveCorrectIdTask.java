/*
 * Passes a corrected did and its tag to the request's did callback, when one is set, with
 * CloudIdManager.CODE_12 as the decision.
 */
package com.kuaishou.dfp.cloudid.callback;

import com.kuaishou.dfp.cloudid.CloudIdManager;
import com.kuaishou.dfp.util.task.Task;

/**
 * Hands the host the corrected id, with decision "12".
 */
class SaveCorrectIdTask extends Task {
    final IdCorrectRequest request;
    final String did;
    final String didTag;

    SaveCorrectIdTask(IdCorrectRequest request, String did, String didTag) {
        this.request = request;
        this.did = did;
        this.didTag = didTag;
    }

    @Override
    public void run() {
        if (request.didCallback != null) {
            // didTag must be a decimal integer string; otherwise parseInt throws
            // NumberFormatException inside run.
            request.didCallback.onGetDid(did, Integer.parseInt(didTag), CloudIdManager.CODE_12);
        }
    }
}
