package com.kuaishou.dfp.collect;

import android.content.Context;
import android.text.TextUtils;

import com.kuaishou.dfp.cloudid.CloudIdManager;
import com.kuaishou.dfp.cloudid.bridge.DfpBridgeManager;
import com.kuaishou.dfp.cloudid.report.CloudIdClient;
import com.kuaishou.dfp.util.ConfigSyncer;
import com.kuaishou.dfp.util.DidUtils;
import com.kuaishou.dfp.util.EnvInfo;
import com.kuaishou.dfp.util.Logger;
import com.kuaishou.dfp.util.task.Task;
import com.kuaishou.dfp.util.task.TaskExecutor;
import com.kuaishou.romid.inlet.OaidHelper;

import java.net.SocketException;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * The local did, made from a full collection and kept in DidStore, and the requests to the id
 * server: the lite fetch before consent (DeviceInfoTask only) and the id correction after.
 */
public class DeviceIdentity {
    // how long a collection and, with privacy required, a lite fetch may take
    static final long COLLECT_WAIT_MS = 10000;
    static final long MINI_WAIT_MS = 5000;

    private static final DeviceIdentity INSTANCE = new DeviceIdentity();

    volatile Context context;

    public static DeviceIdentity getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the full collection (DeviceInfoCollectTask and DeviceInfoRefreshTask into one map
     * behind one latch) or only the pass allowed before consent (DeviceInfoTask).
     */
    ConcurrentHashMap<String, String> collect(Context context, EnvInfo info, boolean full) throws Exception {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        AppInfoHelper helper = new AppInfoHelper(this.context);
        ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();
        CountDownLatch latch = new CountDownLatch(full ? 2 : 1);
        if (full) {
            TaskExecutor.getInstance().execute(new DeviceInfoCollectTask(helper, map, true, info, latch));
            TaskExecutor.getInstance().execute(new DeviceInfoRefreshTask(helper, map, true, info, latch));
        } else {
            TaskExecutor.getInstance().execute(new DeviceInfoTask(helper, map, info, latch));
        }
        if (!latch.await(COLLECT_WAIT_MS, TimeUnit.MILLISECONDS)) {
            throw new TimeoutException("collect over " + COLLECT_WAIT_MS + "ms");
        }
        if (!TextUtils.isEmpty(OaidHelper.OAID) && !OaidHelper.OAID.startsWith("KWE")) {
            helper.store.setCachedOaid(OaidHelper.OAID);
        }
        String did = helper.store.read();
        if (TextUtils.isEmpty(did)) {
            helper.store.save(DidUtils.makeDid(map));
        }
        return map;
    }

    /**
     * The did of a full collection for DfpManager: the custom did when one is set. Unless
     * generateOnly, the host's proxies and the bridge are told.
     */
    String collectDid(DfpManager manager, boolean generateOnly) throws Exception {
        collect(manager.getContext(), manager.envInfo, true);
        String did = TextUtils.isEmpty(manager.customDid) ? getDid() : manager.customDid;
        if (!generateOnly) {
            DidHolder.getInstance().notifyDid(did, getDidTag());
            DfpBridgeManager.getInstance().sendMessage("new_did");
        }
        return did;
    }

    /**
     * The context that the stored did is read with until a collection sets its own: the one the
     * cloud id was started with.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public String getDid() {
        return context == null ? "" : new DidStore(context).read();
    }

    /**
     * "3" for the local did, CloudIdManager.ID_NONE before one was made.
     */
    public String getDidTag() {
        return TextUtils.isEmpty(getDid()) ? CloudIdManager.ID_NONE : CloudIdManager.CODE_TAG_3;
    }

    /**
     * The old did that init was given, else the local did.
     */
    public String getOdid() {
        String oldDid = DidHolder.getInstance().getOldDid();
        return TextUtils.isEmpty(oldDid) ? getDid() : oldDid;
    }

    String getK7() {
        return context == null ? "" : AppInfoHelper.getK31(context);
    }

    String getK107() {
        return getDid();
    }

    /**
     * Fetches the cloud did. With privacy required it waits at most MINI_WAIT_MS for the answer
     * and throws a "mini" TimeoutException past that.
     */
    public void requestDfpLite(final Context context, final DidCallBack callBack, final boolean needSusDevice,
                               boolean needPrivacy, final EnvInfo info, int requestFrom, boolean isSync) throws TimeoutException {
        if (info != null) {
            info.enterTime = System.currentTimeMillis();
        }
        final CountDownLatch sent = new CountDownLatch(1);
        Task task = new Task() {
            @Override
            public void run() {
                try {
                    if (info != null) {
                        info.fetchStartTime = System.currentTimeMillis();
                    }
                    JSONObject body = requestBody(context, collect(context, info, false), true)
                            .put("sus", needSusDevice);
                    send("/lite", body, callBack, info);
                } catch (Throwable e) {
                    callBack.onFailed(-1, String.valueOf(e));
                } finally {
                    sent.countDown();
                }
            }
        };
        if (isSync) {
            task.run();
            return;
        }
        TaskExecutor.getInstance().execute(task);
        try {
            if (needPrivacy && !sent.await(MINI_WAIT_MS, TimeUnit.MILLISECONDS)) {
                throw new TimeoutException("mini fetch over " + MINI_WAIT_MS + "ms");
            }
        } catch (InterruptedException e) {
            Logger.error(e);
        }
    }

    /**
     * Sends the id correction: the chosen did and decision, the ids seen so far, and the full
     * collection.
     */
    public void requestIdCorrect(final Context context, final DidCallBack callBack, final String odid, final String decision,
                                 final EnvInfo info, boolean isSync, boolean needPrivacy, int requestFrom) {
        DidUtils.idCorrecting = true;
        Task task = new Task() {
            @Override
            public void run() {
                try {
                    JSONObject body = requestBody(context, collect(context, info, true), false)
                            .put("odid", odid)
                            .put("decision", decision)
                            .put("ids", CloudIdManager.getInstance(context).getResponseJson());
                    send("/correct", body, callBack, info);
                } catch (Throwable e) {
                    callBack.onFailed(-1, String.valueOf(e));
                }
            }
        };
        if (isSync) {
            task.run();
        } else {
            TaskExecutor.getInstance().execute(task);
        }
    }

    private JSONObject requestBody(Context context, ConcurrentHashMap<String, String> map, boolean isCloud) throws Exception {
        String deviceInfo = new JSONObject(map).toString();
        CloudIdClient client = CloudIdClient.getInstance(context);
        if (isCloud) {
            client.setCloudDeviceInfo(deviceInfo);
        } else {
            client.setLocalDeviceInfo(deviceInfo);
        }
        return new JSONObject()
                .put("device_id", getK7())
                .put("did", getDid())
                .put("requestId", client.getRequestId(isCloud))
                .put("info", deviceInfo);
    }

    /**
     * A broken connection fails with -2 ("Net Connection need reset"), other network errors with
     * -2 and their message, a refused or unreadable answer with -1.
     */
    private static void send(String path, JSONObject body, DidCallBack callBack, EnvInfo info) {
        JSONObject response;
        long start = System.currentTimeMillis();
        try {
            if (info != null) {
                info.sendPrepareCost = start - info.fetchStartTime - info.collectCost;
            }
            response = ConfigSyncer.post(path, body);
        } catch (SocketException e) {
            callBack.onFailed(-2, "Net Connection need reset: " + e.getMessage());
            return;
        } catch (IOException e) {
            callBack.onFailed(-2, String.valueOf(e));
            return;
        } catch (Throwable e) {
            callBack.onFailed(-1, String.valueOf(e));
            return;
        } finally {
            if (info != null) {
                info.netCost = System.currentTimeMillis() - start;
            }
        }
        callBack.onSuccess(response);
    }
}
