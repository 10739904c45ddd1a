/*
 * Handles the server's reply to a cloud did fetch and routes the result into CloudIdManager.
 * Action 2 tells the client to keep its local id. Action 1 carries cloud_did and did_tag. A valid
 * pair goes either to the first-fetch path or to the later-fetch callback. Any other action, an
 * invalid pair or an exception goes to onFailed. onFailed records errors and flushes queued events
 * only in mode 1. envInfo holds timing data for reportCost and is cleared after each onSuccess.
 */
package com.kuaishou.dfp.cloudid.callback;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.kuaishou.dfp.ResponseDidCallback;
import com.kuaishou.dfp.collect.DidCallBack;
import com.kuaishou.dfp.cloudid.CloudIdManager;
import com.kuaishou.dfp.cloudid.report.CloudIdClient;
import com.kuaishou.dfp.cloudid.report.CloudIdEvent;
import com.kuaishou.dfp.util.EnvInfo;
import com.kuaishou.dfp.util.ConfigSyncer;
import com.kuaishou.dfp.util.DidUtils;
import com.kuaishou.dfp.util.Logger;

import org.json.JSONObject;

public class DfpLiteRequest implements DidCallBack {

    private EnvInfo envInfo;
    private ResponseDidCallback didCallback;

    private boolean finished = false;
    /**
     * Server action codes read from the "action" field.
     */
    private static final int ACTION_CLOUD_DID = 1;
    private static final int ACTION_USE_LOCAL = 2;
    private boolean firstTime;
    /**
     * Mode 1 turns on error and cost reporting in this class. Mode 3 starts id correction on a
     * later fetch.
     */
    private int mode = 0;

    public DfpLiteRequest(Context context, final ResponseDidCallback didCallback, final boolean firstTime, final EnvInfo envInfo, final int mode) {
        this.context = context;
        this.firstTime = firstTime;
        this.envInfo = envInfo;
        this.mode = mode;
        this.didCallback = didCallback;
    }

    private Context context;

    @Override
    public void onSuccess(JSONObject response) {
        try {
            Logger.debug("DfpLiteCallBackImpl:" + response.toString());

            // optInt returns 0 when "action" is missing, so such a reply reaches onFailed.
            int action = response.optInt("action");
            if (ACTION_USE_LOCAL == action) {
                Logger.debug("Server told use local id!!");
                // Passes empty strings as the id, then records error code 1 with an empty reason.
                CloudIdManager.getInstance(context).onFetchDid("", "");
                CloudIdManager.getInstance(context).setError(1, "");
                return;
            }

            if (ACTION_CLOUD_DID == action) {
                final String hgid = response.optString("cloud_did", "");
                final String didTag = response.optString("did_tag", "");

                // An invalid pair is reported as a failure with code -1 and the whole response
                // text.
                if (DidUtils.isValidDid(hgid, didTag)) {

                    Logger.debug("success get hgid " + hgid + " didtag " + didTag);


                    // Only a first-time fetch goes through onFetchDid. Later fetches return the id
                    // through invokeDidCallback with source CODE_8, and in mode 3 they also start id
                    // correction.
                    if (firstTime) {
                        CloudIdManager.getInstance(context).onFetchDid(hgid, didTag);
                        Logger.debug("hgid first time here");
                    } else {
                        Logger.error("error : DfpLiteCall need check here!");
                        CloudIdManager.getInstance(context).invokeDidCallback(hgid, didTag, CloudIdManager.CODE_8);
                        if (mode == 3) {
                            CloudIdManager.getInstance(context).handleIdCorrect(hgid, didTag, false, false, null, mode, false);
                        }
                    }
                } else {
                    Logger.info("Did Error Format");
                    onFailed(-1, response.toString());
                }
            } else {
                onFailed(-1, response.toString());
            }
        } catch (Throwable e) {
            // getMessage can be null. In that case onFailed still sets the error but adds no
            // RESPONSE_ERROR event, because the reason is empty.
            onFailed(-1, e.getMessage());
        } finally {
            // Clearing envInfo here means any later reportCost call finds it null and reports
            // nothing.
            envInfo = null;
        }
    }

    /**
     * Turns envInfo timestamps into durations, only in mode 1. Example: with startTime 1000,
     * enterTime 1050, fetchStartTime 1200 and endTime 1900, enter_cost is 50, fetch_prepare_cost
     * is 150 and total is 900. collect_cost, send_prepare_cost and net_cost are copied as stored.
     */
    private void reportCost(final long endTime) {
        try {
            if (envInfo != null && mode == 1) {
                JSONObject stas = new JSONObject();
                String netType = "unknown";
                int netWorkState = ConfigSyncer.getNetworkType(context);

                // Network codes: 2 is wifi, 16 is 4g, 8 is 3g and 4 is 2g. Any other value stays
                // "unknown".
                if (netWorkState == 2) {
                    netType = "wifi";
                } else if (netWorkState == 16) {
                    netType = "4g";
                } else if (netWorkState == 8) {
                    netType = "3g";
                } else if (netWorkState == 4) {
                    netType = "2g";
                }
                stas.put("net", netType);
                stas.put("enter_cost", envInfo.enterTime - envInfo
                        .startTime);
                stas.put("fetch_prepare_cost", envInfo
                        .fetchStartTime - envInfo.enterTime);
                stas.put("collect_cost", envInfo.collectCost);
                stas.put("send_prepare_cost", envInfo.sendPrepareCost);
                stas.put("net_cost", envInfo.netCost);
                stas.put("total", endTime - envInfo.startTime);//请求id总时间
                stas.put("sdk_int", Build.VERSION.SDK_INT);
                stas.put("model", Build.MANUFACTURER);
                stas.put("agree", CloudIdManager.getInstance(context).isUserAgreed());
               // Sends the stats as one event under a fixed event id. Exceptions from building or
               // sending are logged.
               ConfigSyncer.reportEvent(context, "900122", stas.toString());
            }
        } catch (Throwable e) {
            Logger.exception(e);
        }
    }

    /**
     * Returns early for any mode other than 1, so no error is set and nothing is flushed. In mode
     * 1, code -1 with a non-empty reason queues a cloud RESPONSE_ERROR event before report(true)
     * sends and clears the queue.
     */
    @Override
    public void onFailed(int code, String reason) {
        try {
            Logger.info("DFPCallBackLite Failed " + reason);
            if (mode != 1) {
                return;
            }
            CloudIdManager.getInstance(context).setError(code, reason);
            if (-1 == code && !TextUtils.isEmpty(reason)) {
                CloudIdClient.getInstance(context).addEvent(CloudIdEvent.RESPONSE_ERROR, 0, reason);
            }
            CloudIdClient.getInstance(context).report(true);
        } catch (Throwable e) {
            Logger.exception(e);
        }
    }
}
