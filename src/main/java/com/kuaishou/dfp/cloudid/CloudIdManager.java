/*
 * Obtains a device id for the host app and then sends a correction request for it, with the
 * correction held back until the user agrees when consent is required. start reads the local cache
 * and chooses one path: fetch a new id, reuse a saved id and correct it, or correct directly.
 * requestIdCorrection waits on userAgreeLatch, which onUserAgreed releases, then builds the
 * response JSON and calls handleIdCorrect. Atomic flags shared across threads order the steps:
 * callbackDone lets the host callback fire at most once, dfpLiteBusy and correcting drop
 * overlapping requests, and idSaved stops further correction. Tasks on TaskExecutor read and write
 * the package-private fields, and retryRequest re-enters the fetch or correction path depending on
 * which flags are set.
 */
package com.kuaishou.dfp.cloudid;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.kuaishou.dfp.ResponseDidCallback;
import com.kuaishou.dfp.cloudid.bridge.DfpBridgeManager;
import com.kuaishou.dfp.cloudid.report.CloudIdClient;
import com.kuaishou.dfp.cloudid.report.CloudIdEvent;
import com.kuaishou.dfp.cloudid.callback.DfpLiteRequest;
import com.kuaishou.dfp.cloudid.callback.IdCorrectRequest;
import com.kuaishou.dfp.collect.DeviceIdentity;
import com.kuaishou.dfp.collect.DfpManager;
import com.kuaishou.dfp.collect.DidStore;
import com.kuaishou.dfp.collect.LocalDidStore;
import com.kuaishou.dfp.receiver.NetworkReceiver;
import com.kuaishou.dfp.util.ConfigSyncer;
import com.kuaishou.dfp.util.DidUtils;
import com.kuaishou.dfp.util.EnvInfo;
import com.kuaishou.dfp.util.Logger;
import com.kuaishou.dfp.util.RetryController;
import com.kuaishou.dfp.util.task.TaskExecutor;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudIdManager {
    DidStore didStore;
    NetworkReceiver networkReceiver;
    Context context;

    /**
     * True while handleIdCorrect is sending; a second concurrent call logs and gives up instead of
     * queueing.
     */
    private AtomicBoolean correcting;
    /**
     * Once true, onFetchDid and handleIdCorrect return at once; set by markIdSaved and by the
     * overtime handler in start.
     */
    private AtomicBoolean idSaved;
    /**
     * Set by the first onFetchDid; after that retryRequest no longer retries the fetch.
     */
    private AtomicBoolean fetchStarted;
    /**
     * Guards invokeDidCallback so the host sees only one id; never cleared in this class.
     */
    private AtomicBoolean callbackDone;
    /**
     * Held while handleDfpLiteRequest issues a request, so overlapping fetches are dropped rather
     * than doubled.
     */
    private AtomicBoolean dfpLiteBusy;


    /**
     * True when start is told no consent is needed, or after onUserAgreed.
     */
    private AtomicBoolean userAgreed;

    private ResponseDidCallback didCallback;
    /**
     * Assigned in start only when a task is submitted; handleDfpLiteRequest stamps its startTime
     * on first requests.
     */
    private EnvInfo requestInfo;

    //only for clone status
    String cloneOdid = "";
    //odid & didTag fetched from server!
    private String serverDidTag = "";
    /**
     * Empty means no server id is known, and requestIdCorrection then falls back to the app's own
     * did with tag "3".
     */
    private String serverDid = "";
    //final did & didTag for repair
    String odid = "";

    /**
     * Tag sent with odid; requestIdCorrection sets it and OdidNotifyTask overwrites it.
     */
    String didTag = "";
    //final decision for id correct
    String decision = "";


    /**
     * Two-entry JSON array, server entry first and app entry second, persisted through didStore so
     * a later start can resend it.
     */
    String responseJson = "";
    //for clone status
    private boolean isCloned;

    //for error handle
    private String errorMessage = "";
    /**
     * 0 means no error was reported; requestIdCorrection maps nonzero codes to decision values.
     */
    private int errorCode = 0;

    /**
     * Created only when start needs consent; null means there is nothing to wait for.
     */
    private CountDownLatch userAgreeLatch;

    RetryController retryTask;

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile CloudIdManager instance = null;

    /**
     * All flags start false; DeviceIdentity gets the same context so its later requests work
     * against it.
     */
    private CloudIdManager(Context context) {
        this.correcting = new AtomicBoolean(false);
        this.idSaved = new AtomicBoolean(false);
        this.fetchStarted = new AtomicBoolean(false);
        this.callbackDone = new AtomicBoolean(false);
        this.dfpLiteBusy = new AtomicBoolean(false);
        this.userAgreed = new AtomicBoolean(false);
        this.isCloned = false;
        this.context = context;
        this.didStore = new DidStore(context);
        DeviceIdentity.getInstance().setContext(context);
    }

    /**
     * networkReceiver is nulled after unregistering, so a second call does not unregister
     * it twice. synchronized serializes overlapping releases.
     */
    public synchronized void release() {
        try {
            Logger.debug("release did-retry methods");
            if (context != null && networkReceiver != null) {
                context.unregisterReceiver(networkReceiver);
                networkReceiver = null;
            }
            if (retryTask != null) {
                retryTask.cancel();
            }
            ConfigSyncer.setRetryState(context, 0, true);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * ReleaseTask holds this manager and runs on the executor thread, not the caller's.
     */
    private void submitTask() {
        TaskExecutor.getInstance().execute(new ReleaseTask(this));
    }

    /**
     * Picks the decision and the id to correct, blocking first for consent when a latch exists. If
     * the user already agreed the decision is "2", and if no latch exists it is "1"; both set
     * fixOnly, which skips the error mapping below and sends the request with needPrivacy false.
     */
    public void requestIdCorrection() {
        try {
            boolean fixOnly = false;
            if (userAgreed.get()) {
                Logger.info("user agreed before our init???");
                fixOnly = true;
                decision = CODE_2;
            } else if (userAgreeLatch == null) {
                fixOnly = true;
                decision = CODE_1;
            } else {
                // Blocks the calling thread with no timeout until onUserAgreed counts the latch
                // down.
                userAgreeLatch.await();
            }

            JSONObject hostObj = new JSONObject();
            JSONObject localIdObj = new JSONObject();
            // Without a host callback both JSON objects stay empty, so responseJson becomes
            // [{},{}] and odid keeps its prior value.
            if (didCallback != null) {
                String did = DeviceIdentity.getInstance().getDid();
                String didTag = DeviceIdentity.getInstance().getDidTag();
                localIdObj.put("source", "app");
                localIdObj.put("did", did);
                localIdObj.put("didTag", didTag);
                // No server id: correct the local did. Error mapping examples: code 1 gives "6";
                // -2 whose message contains "Net Connection need reset" gives "5", other -2 gives
                // "4"; -1 gives "3"; -33 with message "x" gives "10:x"; 0 gives "7"; any other
                // code leaves decision unchanged.
                if (TextUtils.isEmpty(serverDid)) {
                    Logger.debug("Host need to told odid here!!!");
                    odid = did;
                    if (ID_NONE.equals(didTag)) {
                        Logger.warn("Please check !!! should not be rdid here!!!!");
                    }
                    this.didTag = CODE_TAG_3;
                    if (fixOnly) {
                        Logger.info("user agreed,only need to repair id!");
                    } else if (1 == errorCode) {
                        decision = CODE_6;
                    } else if (0 != errorCode) {
                        Logger.info("id request got error ! " + errorMessage);
                        if (-2 == errorCode) {
                            if (!TextUtils.isEmpty(errorMessage) && errorMessage.contains("Net Connection need reset")) {
                                decision = CODE_5;
                            } else {
                                decision = CODE_4;
                            }
                        } else if (-1 == errorCode) {
                            decision = CODE_3;
                        } else if (-33 == errorCode) {
                            decision = CODE_10 + ":" + errorMessage;
                        }
                    } else {
                        Logger.debug("id request may not complete");
                        decision = CODE_7;
                    }

                    Logger.info("return odid: " + odid + " decision: " + decision + " tag: " + this.didTag);

                    hostObj.put("source", "server");
                    hostObj.put("did", "");
                    hostObj.put("didTag", "");
                } else {
                    this.odid = serverDid;
                    if (TextUtils.isEmpty(decision)) {
                        decision = CODE_8;
                    }
                    this.didTag = serverDidTag;
                    hostObj.put("source", "server");
                    hostObj.put("did", odid);
                    hostObj.put("didTag", this.didTag);
                    Logger.info("waitUserAgreeNotify hgid:" + this.odid + " decision:" + decision + " tag:" + this.didTag);
                }
            }
            // UserAgreeTask is queued before the correction request is sent on this thread.
            TaskExecutor.getInstance().execute(new UserAgreeTask(this));

            Logger.info("start correct id request!");
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(hostObj).put(localIdObj);
            this.responseJson = jsonArray.toString();
            didStore.saveDecision(this.decision);
            didStore.saveResponseJson(this.responseJson);
            CloudIdClient.getInstance(context).addLocalEvent(CloudIdEvent.CORRECT_ID, 0, null);
            // requestFrom 1 marks a first attempt, which bypasses the daily repair limit in
            // handleIdCorrect.
            handleIdCorrect(odid, decision, !fixOnly, false, null, 1, false);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public boolean isUserAgreed() {
        return userAgreed.get();
    }

    /**
     * Counting down releases any thread blocked in requestIdCorrection; a null latch means start
     * ran without consent gating.
     */
    public void onUserAgreed() {
        try {
            if (userAgreeLatch != null) {
                userAgreeLatch.countDown();
            }
            userAgreed.set(true);
            DfpManager.getInstance().setOldUser();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * The context from the first call is kept; contexts passed later are ignored.
     */
    public static CloudIdManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CloudIdManager.class) {
                if (instance == null) {
                    instance = new CloudIdManager(context);
                }
            }
        }
        return instance;
    }


    public String getResponseJson() {
        return responseJson;
    }

    /**
     * OdidNotifyTask reads cloneOdid, so the field must be set before the task is queued.
     */
    private void notifyCloneOdid(String odid) {
        this.cloneOdid = odid;
        TaskExecutor.getInstance().execute(new OdidNotifyTask(this));
    }

    /**
     * Decision values sent with the host callback and the correction request; requestIdCorrection,
     * onFetchDid, start and OdidNotifyTask choose among them.
     */
    public static final String CODE_1 = "1";
    public static final String CODE_2 = "2";
    public static final String CODE_3 = "3";
    public static final String CODE_4 = "4";
    public static final String CODE_5 = "5";
    public static final String CODE_6 = "6";
    public static final String CODE_7 = "7";
    public static final String CODE_8 = "8";
    public static final String CODE_9 = "9";
    public static final String CODE_10 = "10";
    public static final String CODE_11 = "11";
    public static final String CODE_12 = "12";
    public static final String CODE_13 = "13";

    public static int state;

    /**
     * Tag values end up in Integer.parseInt inside invokeDidCallback, so they must be numeric
     * strings.
     */
    public static final String CODE_TAG_3 = "3";
    public static final String CODE_TAG_4 = "4";
    public static final String CODE_TAG_2 = "2";

    public static final String ID_NONE = "-1";


    /**
     * Handles a fetch result. An empty did means the fetch gave nothing, so the local did is
     * reported with tag "3" and decision "6" and serverDid stays empty; otherwise the server id is
     * recorded and decision "8" is used. FetchResultTask learns whether this call actually fired
     * the callback.
     */
    public void onFetchDid(String did, String didTag) {
        this.fetchStarted.set(true);
        this.isCloned = false;
        if (userAgreed.get()) {
            Logger.info("FetchDid user already agreed.abort!");
            return;
        } else if (idSaved.get()) {
            //already corrected.
            Logger.info("Id correct has saved.abort!");
            return;
        }

        String codeTag = CODE_8;
        Logger.info("Fetch try to callback!");
        if (TextUtils.isEmpty(did)) {
            did = DeviceIdentity.getInstance().getDid();
            didTag = CODE_TAG_3;
            codeTag = CODE_6;
        } else {
            serverDid = did;
            serverDidTag = didTag;
        }
        boolean ret = invokeDidCallback(did, didTag, codeTag);
        TaskExecutor.getInstance().execute(new FetchResultTask(this, ret, did, didTag));
    }

    /**
     * mark server id correct here!!!!
     */
    public void markIdSaved(boolean isServerId) {
        idSaved.set(true);
        didStore.setIdCorrected(true);
        if (!TextUtils.isEmpty(cloneOdid) && this.isCloned) {
            if (isServerId) {
                Logger.info("Cloned,server told us use odid");
                invokeDidCallback(this.odid, CODE_TAG_3, decision);
                saveDid(this.odid, CODE_TAG_3);
                this.isCloned = false;
            }
        }
        release();
    }

    /**
     * Retries the fetch while consent is pending and nothing has been fetched or reported yet;
     * otherwise, after consent, it retries correction until it is saved. flag becomes requestFrom,
     * so any value other than 1 is counted against the daily repair limit.
     */
    public void retryRequest(int flag) {
        try {
            Logger.info("tryReSendRequest");
            boolean isUserPrivacy = userAgreeLatch != null;
            if (isUserPrivacy && !callbackDone.get() && !userAgreed.get() && !fetchStarted.get()) {
                Logger.info(" did now fetch id retry " + flag);
                handleDfpLiteRequest(true, false, flag, false);
            } else if (userAgreed.get() && !idSaved.get()
                    && (callbackDone.get() || isCloned)) {
                Logger.debug(" did now try to send correct request from " + flag);
                handleIdCorrect(odid, decision, true, false, null, flag, false);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }

    }

    /**
     * Returns true only for the single call that wins the compareAndSet; with no callback or an
     * empty odid it returns false without using up that one chance.
     */
    public boolean invokeDidCallback(String odid, String didTag, String tag) {
        boolean ret = false;
        try {
            if (this.didCallback != null && !TextUtils.isEmpty(odid)) {
                ret = callbackDone.compareAndSet(false, true);
                if (ret) {
                    Logger.debug("invoke hdid Call back");
                    try {
                        this.didCallback.onGetDid(odid, Integer.parseInt(didTag), tag);
                        DfpBridgeManager.getInstance().sendMessage("new_did");
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                } else {
                    Logger.debug("did callback give up");
                }
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
        return ret;
    }

    /**
     * Read later by requestIdCorrection to pick the decision.
     */
    public synchronized void setError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * need privacy?
     * not ok? wait for user privacy
     * not cached? get did from repair id
     */
    public void start(boolean needUserPrivacy, boolean susDevice, ResponseDidCallback hostCallback, EnvInfo yodaParams) {
        try {
            this.didCallback = hostCallback;
            boolean needFetch = false;
            boolean needReadConfig = false;
            if (needUserPrivacy) {
                userAgreeLatch = new CountDownLatch(1);
            } else {
                Logger.info("User has Agreed!");
                userAgreed.set(true);
            }
            // first.first says whether a fetch is needed, first.second whether the device looks
            // cloned, and second holds the cached values (null when nothing is cached).
            Pair<Pair<Boolean, Boolean>, ConcurrentHashMap<String, String>> localDidCache = LocalDidStore.getInstance(context).loadDidCache();
            needFetch = localDidCache.first.first;

            if (localDidCache.second != null) {
                isCloned = localDidCache.first.second;
                // On a cloned device the cached id and stored correction state are wiped so the
                // correction starts over.
                if (isCloned) {
                    Logger.debug("found clone phone here! clean old data");
                    LocalDidStore.getInstance(context).clear();
                    didStore.setIdCorrected(false);
                    didStore.saveDecision("");
                    didStore.saveResponseJson("");
                    if (!needUserPrivacy) {
                        Logger.info("clone only need to repair id!");
                        notifyCloneOdid(DeviceIdentity.getInstance().getOdid());
                    }
                    needReadConfig = false;
                } else {
                    String didHost = localDidCache.second.get("cache_did");
                    String tagHost = localDidCache.second.get("cache_tag_did");
                    if (!TextUtils.isEmpty(didHost)) {
                        Logger.info("local get saved did:" + didHost + " tag:" + tagHost);
                        // A valid cached id is reported at once with decision "11"; if it was
                        // already corrected, start returns before any task or request.
                        if (DidUtils.isValidDid(didHost, tagHost)) {
                            serverDid = didHost;
                            serverDidTag = tagHost;
                            invokeDidCallback(didHost, tagHost, CODE_11);
                            if (didStore.isIdCorrected()) {
                                Logger.info("local has did and repaired ! return here");
                                return;
                            } else {
                                Logger.info("local need to repair id!");
                            }
                        } else {
                            Logger.debug("Saved did need check!!!: " + didHost + " tag:" + tagHost);
                            didStore.setIdCorrected(false);
                            this.decision = CODE_13;
                        }
                        needReadConfig = true;
                    } else {
                        //local empty
                        needFetch = true;
                        Logger.debug("did in local is clean! need fetch!!!");
                    }
                }
            } else {
                //doesn't have cache. Need Fetch
                needFetch = true;
                Logger.debug("no did in local! need fetch!!!");
            }
            // ReleaseTask is queued whenever start still has work to do; a fully corrected cached
            // id returned earlier and queues nothing.
            if (needUserPrivacy || needFetch || isCloned || needReadConfig) {
                requestInfo = yodaParams;
                submitTask();
            }
            // Consent needed: a valid cached id only sets decision "11", otherwise a first fetch
            // is sent. TimeoutWaitTask is queued first in both cases.
            if (needUserPrivacy) {
                TaskExecutor.getInstance().execute(new TimeoutWaitTask(this));
                if (!TextUtils.isEmpty(this.serverDid) && !TextUtils.isEmpty(this.serverDidTag)) {
                    Logger.info("need privacy but retrieve id from sd?? " + this.serverDid);
                    this.decision = CODE_11;
                } else {
                    Logger.info("Fetch Id!!");
                    CloudIdClient.getInstance(context).addEvent(CloudIdEvent.FETCH_ID, 0, null);
                    handleDfpLiteRequest(true, susDevice, 1, false);
                }
            } else if (needReadConfig) {
                Logger.info("local stored did but never repair!!");
                String did = localDidCache.second.get("cache_did");
                // Example: an invalid cached id gives "13"; a valid one reuses the decision saved
                // by the earlier run.
                String tagFromFile = CODE_13.equals(decision) ? CODE_13 : didStore.getDecision();
                this.responseJson = didStore.getResponseJson();
                CloudIdClient.getInstance(context).addLocalEvent(CloudIdEvent.CORRECT_ID, 0, null);
                handleIdCorrect(did, tagFromFile, false, false, null, 1, false);
            } else if (needFetch) {
                Logger.info("olduser local stored did is empty,only correct id ??");
                requestIdCorrection();
            }
        } catch (TimeoutException ex) {
            if (ex.getMessage().contains("mini")) {
                Logger.debug("over time do nothing");
                this.callbackDone.set(true);
                idSaved.set(true);
                release();
                ResponseDidCallback callback = this.didCallback;
                if (callback != null) {
                     callback.onError(-7, "overtime for isCompliance = true");
                }
            }
        } catch (Throwable e) {
            String error = DidUtils.getStackTrace(e);
            if (hostCallback != null) {
                 hostCallback.onError(-2, error);
            }
        }
    }


    /**
     * The light-mode check is redone on each save, so the store always matches the current mode.
     */
    public synchronized void saveDid(String did, String tagDid) {
        boolean light = DidUtils.isLightMode(context);
        LocalDidStore.getInstance(context).saveDid(did, tagDid, light);
    }

    /**
     * requestFrom 1 is the first fetch and stamps requestInfo.startTime; any other value is a
     * retry that renews the request id and logs a retry event. The busy flag is cleared in
     * finally, so a failed request does not block later retries.
     */
    public void handleDfpLiteRequest(boolean needPrivacy, boolean needSusDevice, int requestFrom, boolean isSync) throws TimeoutException {
        if (dfpLiteBusy.compareAndSet(false, true)) {
            try {
                if (requestFrom == 1) {
                    this.requestInfo.startTime = System.currentTimeMillis();
                } else {
                    CloudIdClient.getInstance(context).renewRequestId();
                    CloudIdClient.getInstance(context).addEvent(CloudIdEvent.FETCH_ID_RETRY, 0, null);
                }
                DfpLiteRequest dfpLiteRequest = new DfpLiteRequest(context, this.didCallback, needPrivacy, requestInfo, requestFrom);
                DeviceIdentity.getInstance().requestDfpLite(context, dfpLiteRequest, needSusDevice, needPrivacy, requestInfo, requestFrom, isSync);
            } finally {
                Logger.debug("handleRealDfpLite over");
                dfpLiteBusy.set(false);
            }
        } else {
            Logger.debug("get dfpLite give up");
        }
    }

    /**
     * Requests with requestFrom other than 1 are limited to 10 per day. Example: stored day is
     * today with 9 tries, so it sends and stores 10; the next retry that day sends nothing, calls
     * release and stores 11. On a new day the count resets to 0, it sends, and stores 1. First
     * requests neither check nor count.
     */
    public void handleIdCorrect(String odid, String decision, boolean needPrivacy, boolean needSusDevice, EnvInfo yodaParams, int requestFrom, boolean isSync) {
        if (idSaved.get()) {
            Logger.info("correct id request successed. abondan!");
            return;
        }
        if (correcting.compareAndSet(false, true)) {
            try {
                boolean canTry = false;
                int times = 0;
                if (requestFrom != 1) {
                    times = didStore.getRepairTimes();
                    String curDay = didStore.getRepairDay();
                    String day = ConfigSyncer.getToday();
                    if (day.equals(curDay)) {
                        if (times < 10) {
                            canTry = true;
                        } else {
                            Logger.debug("id repair old day limited");
                            release();
                        }
                    } else {
                        canTry = true;
                        Logger.debug("id repair new day can retry");
                        didStore.setRepairDay(day);
                        didStore.setRepairTimes(0);
                        times = 0;
                    }
                }
                if (canTry || requestFrom == 1) {
                    if (canTry) {
                        CloudIdClient.getInstance(context).renewLocalRequestId();
                        CloudIdClient.getInstance(context).addLocalEvent(CloudIdEvent.CORRECT_ID_RETRY, 0, null);
                    }
                    IdCorrectRequest idFixRequest = new IdCorrectRequest(context, this.didCallback, needPrivacy, yodaParams, requestFrom);
                    // An empty odid argument falls back to this manager's odid and decision
                    // fields.
                    if (!TextUtils.isEmpty(odid)) {
                        DeviceIdentity.getInstance().requestIdCorrect(context, idFixRequest, odid, decision, yodaParams, isSync, needPrivacy, requestFrom);
                    } else {
                        DeviceIdentity.getInstance().requestIdCorrect(context, idFixRequest, this.odid, this.decision, yodaParams, isSync, needPrivacy, requestFrom);
                    }
                }
                if (requestFrom != 1) {
                    didStore.setRepairTimes(times + 1);
                }
            } finally {
                Logger.debug("handleIdCorrect over");
                correcting.set(false);
            }
        } else {
            Logger.debug("handleIdCorrect give up");
        }
    }
}
