/*
 * Handles the server reply to an id correction request. Action 1 with a valid cloud_did and
 * did_tag saves the corrected id. Action 2 means the server keeps the id, and the id is marked
 * saved. Both cases, and failures, flush the local event queue through report(false). The
 * constructor keeps only the context and the callback. Its firstTime, envInfo and mode arguments
 * are ignored.
 */
package com.kuaishou.dfp.cloudid.callback;

import android.content.Context;
import android.text.TextUtils;

import com.kuaishou.dfp.ResponseDidCallback;
import com.kuaishou.dfp.collect.DidCallBack;
import com.kuaishou.dfp.cloudid.CloudIdManager;
import com.kuaishou.dfp.cloudid.report.CloudIdClient;
import com.kuaishou.dfp.cloudid.report.CloudIdEvent;
import com.kuaishou.dfp.util.EnvInfo;
import com.kuaishou.dfp.util.task.TaskExecutor;
import com.kuaishou.dfp.util.DidUtils;
import com.kuaishou.dfp.util.Logger;

import org.json.JSONObject;

public class IdCorrectRequest implements DidCallBack {
    ResponseDidCallback didCallback;

    private static final int ACTION_CORRECTED = 1;
    private static final int ACTION_SERVER_KEEPS = 2;

    private Context context;

    public IdCorrectRequest(Context context, final ResponseDidCallback didCallback, final boolean firstTime, final EnvInfo envInfo, final int mode) {
        this.didCallback = didCallback;
        this.context = context;
    }

    @Override
    public void onSuccess(JSONObject response) {
        try {
            int action = response.optInt("action");
            // Cleared before the action check, so any parsed reply ends the correcting state, even
            // an unknown action. A null response throws first and leaves the flag set.
            DidUtils.idCorrecting = false;

            if (ACTION_CORRECTED == action) {
                String hgid = response.optString("cloud_did", "");
                String didTag = response.optString("did_tag", "");
                if (DidUtils.isValidDid(hgid, didTag)) {
                    Logger.info("success get correct id and need save: " + response.toString());
                    // The corrected id is saved both by a background SaveCorrectIdTask and
                    // directly through saveDid. It is then marked with markIdSaved(false).
                    TaskExecutor.getInstance().execute(new SaveCorrectIdTask(this, hgid, didTag));
                    CloudIdManager.getInstance(context).saveDid(hgid, didTag);
                    CloudIdManager.getInstance(context).markIdSaved(false);
                    CloudIdClient.getInstance(context).report(false);
                } else {
                    Logger.info("DfpIdCorrect need check : " + response.toString());
                    onFailed(-1, response.toString());
                }
            } else if (ACTION_SERVER_KEEPS == action) {
                CloudIdManager.getInstance(context).markIdSaved(true);
                Logger.debug("server handle id! client use odid now");
                CloudIdClient.getInstance(context).report(false);
            }
        } catch (Throwable e) {
            Logger.exception(e);
            // e.toString() is never null, so onFailed always queues the error event here.
            onFailed(-1, e.toString());
        }
    }

    @Override
    public void onFailed(int code, String reason) {
        Logger.info("CorrectCallBack Failed " + reason);
        // Failure events go to the local queue with localRequestId, unlike the cloud path in
        // DfpLiteRequest.
        if (-1 == code && !TextUtils.isEmpty(reason)) {
            CloudIdClient.getInstance(context).addLocalEvent(CloudIdEvent.RESPONSE_ERROR, 0, reason);
        }
        CloudIdClient.getInstance(context).report(false);
    }
}
