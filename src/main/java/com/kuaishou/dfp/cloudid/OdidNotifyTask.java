/*
 * Handles a cloned device when start runs without consent gating: takes the odid stored in
 * cloneOdid as the id, with tag "3" and decision "9", and reports it to the host. It saves that id
 * locally only if this call is the one that fired the host callback. It then stores a response
 * JSON with an empty server entry and the app's current id, and sends the first correction
 * request, which skips the daily repair limit.
 */
package com.kuaishou.dfp.cloudid;

import com.kuaishou.dfp.cloudid.report.CloudIdClient;
import com.kuaishou.dfp.cloudid.report.CloudIdEvent;
import com.kuaishou.dfp.collect.DeviceIdentity;
import com.kuaishou.dfp.util.Logger;
import com.kuaishou.dfp.util.task.Task;

import org.json.JSONArray;
import org.json.JSONObject;

class OdidNotifyTask extends Task {
    final CloudIdManager manager;

    OdidNotifyTask(CloudIdManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            Logger.info("clone status.notify odid by host! need repair id");
            manager.odid = manager.cloneOdid;
            manager.didTag = CloudIdManager.CODE_TAG_3;
            manager.decision = CloudIdManager.CODE_9;
            manager.didStore.saveDecision(manager.decision);
            // invokeDidCallback returns false if an id was already reported, and the local store
            // is then left as it is.
            if (manager.invokeDidCallback(manager.odid, manager.didTag, manager.decision)) {
                manager.saveDid(manager.odid, manager.didTag);
            }
            JSONObject hostParams = new JSONObject();
            hostParams.put("source", "server");
            hostParams.put("did", "");
            hostParams.put("didTag", "");
            JSONObject local = new JSONObject();
            local.put("source", "app");
            local.put("did", DeviceIdentity.getInstance().getDid());
            local.put("didTag", DeviceIdentity.getInstance().getDidTag());
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(hostParams).put(local);
            manager.responseJson = jsonArray.toString();
            manager.didStore.saveResponseJson(manager.responseJson);
            CloudIdClient.getInstance(manager.context).addLocalEvent(CloudIdEvent.CORRECT_ID, 0, null);
            manager.handleIdCorrect(manager.odid, manager.decision, false, false, null, 1, false);
        } catch (Throwable e) {
            Logger.error(e);
        }

    }
}
