/*
 * Process-wide singleton that sets up the fingerprint SDK and serves device-ID requests. init runs
 * only on its first call, because a static AtomicBoolean guards it. That call settles whether this
 * is the main process, builds the DID store, the env info and the config, registers the proxies
 * with DidHolder and releases initLatch; a non-main process releases the latch and stops early.
 * After init, startEnvCheck submits a single env-check task, scheduleRp starts reporting and
 * queues a delayed or immediate task, and getDid and getDidAsync hand request tasks to
 * TaskExecutor. initStarted and didRequested let the env check and the async request start once
 * each.
 */
package com.kuaishou.dfp.collect;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.kuaishou.dfp.KDfp;
import com.kuaishou.dfp.ResponseDfpCallback;
import com.kuaishou.dfp.ResponseDidCallback;
import com.kuaishou.dfp.cloudid.bridge.DfpBridgeManager;
import com.kuaishou.dfp.util.ConfigSyncer;
import com.kuaishou.dfp.common.ConfigStore;
import com.kuaishou.dfp.util.DidUtils;
import com.kuaishou.dfp.util.EnvInfo;
import com.kuaishou.dfp.util.Logger;
import com.kuaishou.dfp.common.report.ReportManager;
import com.kuaishou.dfp.util.task.TaskExecutor;
import com.kuaishou.dfp.env.EnvChecker;
import com.kuaishou.dfp.hostproxy.DfpDidProxy;
import com.kuaishou.dfp.hostproxy.DfpDidTagProxy;
import com.middleware.security.MXSec;

import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class DfpManager {

    // -1: not resolved yet, 1: main process, 0: other process
    static int processFlag = -1;

    /**
     * Set true by the first init call even if that call then returns early for a non-main process
     * or throws, so init never runs twice.
     */
    static AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Count of one: init releases it after main-process setup or in the early non-main return; a
     * throw before either point leaves it unreleased.
     */
    CountDownLatch initLatch;

    Context context;

    /**
     * Stays null until main-process init reaches its creation, and isEnvSafe reports false while
     * it is null.
     */
    EnvInfo envInfo = null;
    ConfigStore config;
    private AtomicBoolean initStarted = new AtomicBoolean(false);
    private DidStore didStore;
    private AtomicBoolean didRequested = new AtomicBoolean(false);
    /**
     * Negative codes go to callbacks and ErrorReporter: a second getDidAsync gets
     * ERR_DUPLICATE_CALL, and exceptions in init, getDid or getDidAsync get ERR_INIT_FAILED.
     */
    public static final int CODE_ON = 1;
    public static final int CODE_PENDING = -6;
    public static final int CODE_SUCCESS = 0;
    public static final int ERR_OTHER = -15;
    public static final int ERR_ENV_BLOCKED = -32;
    public static final int ERR_PROCESS_LIMIT = -33;
    public static final int ERR_DISABLED = -10;
    public static final int ERR_RUNTIME = -5;
    public static final int ERR_CLOSED = -7;
    public static final int ERR_NO_CONTEXT = -8;
    public static final int ERR_DUPLICATE_CALL = -3;
    public static final int ERR_NO_RESULT = -1;
    public static final int ERR_NOT_MAIN = -9;
    public static final int ERR_INIT_FAILED = -2;
    String customDid;
    boolean oldUser = false;

    /**
     * The JVM creates INSTANCE once, on first access to this holder class, so getInstance needs no
     * locking.
     */
    static class SingletonHolder {
        static final DfpManager INSTANCE = new DfpManager();
    }

    DfpManager() {
        this.initLatch = new CountDownLatch(1);
    }

    public void startEnvCheck() {
        try {
            // A null context means init has not run yet, so the call returns without touching
            // initStarted and can be retried later.
            if (this.context == null) {
                return;
            }
            if (processFlag == -1) {
                String processName = DidUtils.getProcessName(Process.myPid());
                if (this.context.getPackageName().equals(processName)) {
                    processFlag = 1;
                } else {
                    processFlag = 0;
                }
            }
            if (processFlag == 0) {
                Logger.debug("env only in main");
                return;
            }
            // initStarted is set before the initialized check, so if init has not succeeded the
            // first main-process call uses up the only attempt.
            if (!this.initStarted.compareAndSet(false, true)) {
                return;
            }
            if (!initialized.get()) {
                Logger.debug("ENV CHECK init failed");
            } else {
                EnvChecker.getInstance(this.context).submit(new EnvCheckTask(this));
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public void markOldUser() {
        this.oldUser = true;
    }

    public boolean isEnvSafe() {
        EnvInfo envInfo = this.envInfo;
        if (envInfo != null) {
            return envInfo.envSafe;
        }
        return false;
    }

    public Context getContext() {
        return this.context;
    }

    public boolean isOldUser() {
        return this.oldUser;
    }

    public void scheduleRp() {
        try {
            // Reads config created by init or applyPolicyConfig; if neither has run, the access
            // throws inside the try and is only logged.
            if (this.config.isDfpEnabled()) {
                long delayTime = this.config.getEnvDelay();
                if (this.config.isReportEnabled()) {
                    Logger.info("dfp rp start");
                    ReportManager.getInstance(this.context).start();
                    ReportManager.getInstance(this.context).flush();
                } else {
                    Logger.debug("rp closed!");
                }
                // A positive delay queues DelayedRpTask, and zero or a negative value runs
                // ImmediateRpTask at once; the config sync follows in both cases.
                if (delayTime > 0) {
                    TaskExecutor.getInstance().executeDelayed(new DelayedRpTask(this), delayTime);
                } else {
                    Logger.debug("no delay in Env!");
                    TaskExecutor.getInstance().execute(new ImmediateRpTask(this));
                }
                ConfigSyncer.sync(this.context, this.config);
            } else {
                Logger.debug("DFP closed");
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public void setOldUser() {
        this.oldUser = true;
    }

    public static final DfpManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void init(Context context, String channel, DfpDidProxy didProxy, DfpDidTagProxy didTagProxy, String odid, boolean oldUser) {
        try {
            if (!initialized.compareAndSet(false, true)) {
                return;
            }
            long startTs = System.currentTimeMillis();
            this.context = context;
            String packageName = this.context.getPackageName();
            // These two package names count as the main process without a process-name lookup, so
            // they never take the early return below.
            if ("com.smile.gifmaker".equals(packageName) || "com.kuaishou.nebula".equals(packageName)) {
                processFlag = 1;
            } else if (processFlag == -1) {
                String processName = DidUtils.getProcessName(Process.myPid());
                if (this.context.getPackageName().equals(processName)) {
                    processFlag = 1;
                } else {
                    // A non-main process releases the latch and returns before envInfo, didStore
                    // and config are created.
                    processFlag = 0;
                    Logger.debug("init limit in main process!");
                    this.initLatch.countDown();
                    return;
                }
            }
            this.didStore = new DidStore(this.context);
            this.envInfo = new EnvInfo();
            // Zero means the start time was never set, and envInfo keeps its own default.
            if (KDfp.APP_START_TIME != 0) {
                this.envInfo.appStartTime = KDfp.APP_START_TIME;
            }
            this.envInfo.initStartTime = startTs;
            this.envInfo.envSafe = this.didStore.isEnvSafe();
            this.oldUser = oldUser;
            if (this.config == null) {
                this.config = new ConfigStore(context);
            }
            // The old-DID state "1" is set only for an old user with a non-empty odid, while
            // setOldDid below stores odid even when it is empty or null.
            if (this.oldUser) {
                Logger.info("old user old did: " + odid);
                if (!TextUtils.isEmpty(odid)) {
                    DidHolder.getInstance().setOldDidState("1");
                }
            }
            DidHolder.getInstance().setOldDid(odid);
            if (didProxy != null) {
                DidHolder.getInstance().addCallBack(didProxy);
            }
            if (didTagProxy != null) {
                DidHolder.getInstance().addCallBack(didTagProxy);
            }
            // A null or empty channel is stored as "unknow" in both the config and DidHolder.
            if (!TextUtils.isEmpty(channel)) {
                this.config.setChannel(channel);
                DidHolder.getInstance().setChannel(channel);
            } else {
                this.config.setChannel("unknow");
                DidHolder.getInstance().setChannel("unknow");
            }
            if (this.envInfo != null) {
                this.envInfo.initEndTime = System.currentTimeMillis();
            }
            // Waiters are released before the report and security calls below, so those run while
            // waiters are already proceeding.
            this.initLatch.countDown();
            ReportManager.getInstance(this.context).onInit();
            MXSec.get().getWrapper().dfpCall(1114114, new Object[]{new SecurityCallback(this.context)});
            Logger.info("dfp init end");
        } catch (Throwable e) {
            Logger.error(e);
            // initialized is already true here, so a failed init is reported but never retried.
            ErrorReporter.getInstance(this.context).report(ERR_INIT_FAILED, DidUtils.getStackTrace(e));
        }
    }

    public void getDidAsync(ResponseDfpCallback callback) {
        try {
            // Only the first call schedules GetDidTask; later calls get ERR_DUPLICATE_CALL through
            // onFailed.
            if (this.didRequested.compareAndSet(false, true)) {
                TaskExecutor.getInstance().execute(new GetDidTask(this, callback));
                return;
            }
            callback.onFailed(ERR_DUPLICATE_CALL, "duplicate invoke!");
        } catch (Throwable e) {
            String message = DidUtils.getStackTrace(e);
            if (callback != null) {
                callback.onFailed(ERR_INIT_FAILED, message);
            }
        }
    }

    public static void setDebugEnabled(boolean enable) {
        Logger.setEnabled(enable);
    }

    /**
     * A null or empty did is ignored, so any earlier custom DID stays.
     */
    public void setCustomDid(String did) {
        if (!TextUtils.isEmpty(did)) {
            this.customDid = did;
        }
    }

    public void applyPolicyConfig(Context context, JSONObject json) {
        try {
            if (this.config == null) {
                this.config = new ConfigStore(context);
            }
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // optInt returns the fallback 1 for a missing or non-numeric value, and only 0 or
                // 1 is saved. Example: {"a":0,"b":5,"c":"x"} saves "plca" as {"1":0} and "plcc" as
                // {"1":1}, and skips b.
                int value = json.optInt(key, 1);
                if (value == 1 || value == 0) {
                    this.config.save("plc" + key, new JSONObject().put("1", value).toString());
                }
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public void getDid(boolean generateOnly, ResponseDidCallback callback) {
        try {
            // The quick path has no return, so QuickDidTask is still queued with the same
            // callback, and that callback may be called again.
            if (this.oldUser && this.didStore != null && this.didStore.canQuickReturn()) {
                callback.onGetDid(DidHolder.getInstance().getOldDid(), 3, "1");
                Logger.info("quick return odid!");
                DfpBridgeManager.getInstance().sendMessage("new_did");
            }
            if (this.didStore != null) {
                // Clearing the flag on every call means only the first call after init can take
                // the quick path.
                this.didStore.setQuickReturn(false);
            }
            TaskExecutor.getInstance().execute(new QuickDidTask(this, callback, generateOnly));
        } catch (Throwable e) {
            String message = DidUtils.getStackTrace(e);
            if (callback != null) {
                callback.onError(ERR_INIT_FAILED, message);
            }
        }
    }
}
