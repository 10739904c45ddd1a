/*
 * Collects id events in one in-memory queue and sends them as a single JSON batch. Each event is
 * stamped with either the cloud requestId or the localRequestId, depending on the isCloud flag.
 * report uses the same flag to choose which device info string goes into the batch. The queue is
 * cleared after every report call, whether sending succeeds or not. reportId is made once per
 * instance and tags every batch.
 */
package com.kuaishou.dfp.cloudid.report;

import android.content.Context;
import android.text.TextUtils;

import com.kuaishou.dfp.cloudid.CloudIdManager;
import com.kuaishou.dfp.collect.DeviceIdentity;
import com.kuaishou.dfp.util.ConfigSyncer;
import com.kuaishou.dfp.util.Logger;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudIdClient {


    /**
     * All three ids are generated once here. Only the renew methods replace requestId and
     * localRequestId, and reportId never changes.
     */
    private CloudIdClient(Context context) {
        this.context = context;
        reportId = ConfigSyncer.generateId();
        requestId = ConfigSyncer.generateId();
        localRequestId = ConfigSyncer.generateId();
        logs = new LinkedList<>();
    }

    private String localDeviceInfo;
    private String cloudDeviceInfo;
    private Context context;
    private String reportId;
    private String requestId;
    private String localRequestId;

    public void addLocalEvent(int eventType, int responseHttpCode, String responseData) {
        addEvent(eventType, responseHttpCode, responseData, false);
    }

    public void renewLocalRequestId() {
        localRequestId = ConfigSyncer.generateId();
    }

    public void setLocalDeviceInfo(String localDeviceInfo) {
        this.localDeviceInfo = localDeviceInfo;
    }

    public void setCloudDeviceInfo(String cloudDeviceInfo) {
        this.cloudDeviceInfo = cloudDeviceInfo;
    }

    public void renewRequestId() {
        requestId = ConfigSyncer.generateId();
    }

    /**
     * true returns the cloud request id and false returns the local one.
     */
    public String getRequestId(boolean isCloud) {
        return isCloud ? requestId : localRequestId;
    }

    public String getReportId() {
        return reportId;
    }

    private LinkedList<HashMap<String, Object>> logs;

    private volatile static CloudIdClient instance;

    /**
     * Only the first caller's context is stored. Later context arguments are ignored.
     */
    public static CloudIdClient getInstance(Context context) {
        if (instance == null) {
            synchronized (CloudIdClient.class) {
                if (instance == null) {
                    instance = new CloudIdClient(context);
                }
            }
        }
        return instance;
    }


    /**
     * An empty queue sends nothing, but the finally block still runs. deviceInfo is left out when
     * the chosen string is null or empty. Example: two queued events produce a "logs" array of two
     * objects, and the queue is emptied afterwards. Events are lost if sending throws.
     */
    public void report(boolean isCloud) {
        try {
            if (logs != null && logs.size() > 0) {
                JSONObject batch = new JSONObject();
                if (isCloud) {
                    if (!TextUtils.isEmpty(cloudDeviceInfo)) {
                        batch.put("deviceInfo", cloudDeviceInfo);
                    }
                } else {
                    if (!TextUtils.isEmpty(localDeviceInfo)) {
                        batch.put("deviceInfo", localDeviceInfo);
                    }
                }

                batch.put("hgidReportId", reportId);

                batch.put("finalDid", DeviceIdentity.getInstance().getDid());
                batch.put("finalDidTag", DeviceIdentity.getInstance().getDidTag());
                batch.put("finalNetType", ConfigSyncer.getNetworkType(context));

                JSONArray logJA = new JSONArray();
                for (int m = 0; m < logs.size(); m++) {
                    HashMap<String, Object> map = logs.get(m);
                    // Each event map becomes one JSON object with the same keys.
                    JSONObject item = new JSONObject(map);
                    logJA.put(item);
                }
                batch.put("logs", logJA);
                Logger.debug("yun sendMessage: " + batch.toString());
               ConfigSyncer.reportEvent(context, "100111", batch.toString(), true);
            }
        } catch (Throwable e) {
            Logger.exception(e);
        } finally {
            if (logs != null) {
                logs.clear();
            }
        }
    }

    /**
     * The three-argument form always files the event as a cloud event.
     */
    public void addEvent(int eventType, int responseHttpCode, String responseData) {
        addEvent(eventType, responseHttpCode, responseData, true);
    }

    public void addEvent(int eventType, int responseHttpCode, String responseData, boolean isCloud) {
        try {
            HashMap<String, Object> event = new HashMap<String, Object>(20);
            event.put("eventTimestamp", System.currentTimeMillis());
            if (isCloud) {
                event.put("requestId", requestId);
                // Privacy status is 1 when the user agreed and 2 otherwise. Only cloud events
                // carry it.
                event.put("privacyDialogStatus", CloudIdManager.getInstance(context).isUserAgreed() ? 1 : 2);
            } else {
                event.put("requestId", localRequestId);
            }
            event.put("did", DeviceIdentity.getInstance().getDid());
            event.put("didTag", DeviceIdentity.getInstance().getDidTag());
            event.put("event", eventType);
            // A zero HTTP code and an empty response body are left out of the event.
            if (responseHttpCode != 0) {
                event.put("responseHttpCode", responseHttpCode);
            }
            if (!TextUtils.isEmpty(responseData)) {
                event.put("responseData", responseData);
            }
            // If building the event throws, it is logged and the event is not queued.
            logs.add(event);
        } catch (Throwable throwable) {
            Logger.exception(throwable);
        }
    }
}
