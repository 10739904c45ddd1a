package com.kuaishou.dfp.cloudid;

import com.kuaishou.dfp.cloudid.report.CloudIdClient;
import com.kuaishou.dfp.util.task.Task;

/**
 * After a fetch: saves the did the host was given, and reports the fetch events.
 */
class FetchResultTask extends Task {
    final CloudIdManager manager;
    final boolean delivered;
    final String did;
    final String didTag;

    FetchResultTask(CloudIdManager manager, boolean delivered, String did, String didTag) {
        this.manager = manager;
        this.delivered = delivered;
        this.did = did;
        this.didTag = didTag;
    }

    @Override
    public void run() {
        if (delivered) {
            manager.saveDid(did, didTag);
        }
        CloudIdClient.getInstance(manager.context).report(true);
    }
}
