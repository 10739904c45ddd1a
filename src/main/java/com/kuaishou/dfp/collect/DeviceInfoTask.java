/*
 * Fills a shared concurrent map with encoded device and environment values under short string
 * keys, running as a Task off the calling thread. It first asks the engine proxy for a JSON
 * snapshot. For each key it then uses the engine's value, a value computed locally by
 * AppInfoHelper or DefaultValues, or a fixed placeholder, and passes every stored value except one
 * fallback through DidUtils.encode. Keys written with putIfAbsent or behind a containsKey check
 * keep a value already in the map, while keys written with put are refreshed on every run. The
 * shared latch is counted down in the finally block, so a caller waiting on it is released even
 * when collection throws.
 */
package com.kuaishou.dfp.collect;

import android.os.Build;
import android.text.TextUtils;

import com.kuaishou.dfp.util.DidUtils;
import com.kuaishou.dfp.util.EnvInfo;
import com.kuaishou.dfp.util.Logger;
import com.kuaishou.dfp.util.task.Task;
import com.kuaishou.dfp.envdetect.Proxy.EngineProxy;
import com.kuaishou.romid.inlet.OaidHelper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceInfoTask extends Task {

    /**
     * Supplies the context and store used by the AppInfoHelper getters and the OAID fallback.
     */
    final AppInfoHelper holder;
    /**
     * Shared with other collectors, so each write here is a single concurrent-map operation rather
     * than a separate read then write.
     */
    final ConcurrentHashMap cache;
    /**
     * May be null; it only receives the collection cost.
     */
    final EnvInfo info;
    final CountDownLatch latch;

    DeviceInfoTask(
            AppInfoHelper collector,
            ConcurrentHashMap map,
            EnvInfo envInfo,
            CountDownLatch latch) {
        this.holder = collector;
        this.cache = map;
        this.info = envInfo;
        this.latch = latch;
    }

    @Override
    public void run() {
        // Used both for collectCost and for the final timing log, which also counts the finally
        // block.
        long start = System.currentTimeMillis();
        try {
            JSONObject source = null;
            String bqp = EngineProxy.getInstance(this.holder.context).bqp();
            if (!TextUtils.isEmpty(bqp)) {
                Logger.debug("bqp: " + bqp);
                try {
                    source = new JSONObject(bqp.trim());
                } catch (JSONException e) {
                    Logger.error(e);
                }
            }
            // An empty or unparsable engine reply leaves source null, and an empty object replaces
            // it so every later optString returns its "" default instead of failing on null.
            if (source == null) {
                source = new JSONObject();
            }
            // The getter runs even when k66 is already present, because the argument is evaluated
            // before putIfAbsent discards it.
            this.cache.putIfAbsent("k66", DidUtils.encode(AppInfoHelper.getK66(this.holder.context)));
            // The containsKey guard skips the engine call once k105 is cached, and k106 is seeded
            // with an encoded empty string in the same step.
            if (!this.cache.containsKey("k105")) {
                String id = EngineProxy.getInstance(this.holder.context).gRdi();
                this.cache.putIfAbsent("k105", DidUtils.encode(id));
                this.cache.putIfAbsent("k106", DidUtils.encode(""));
            }
            if (!this.cache.containsKey("k64")) {
                String serialNO = source.optString("k64", "");
                Logger.debug("serialN :" + serialNO);
                // The engine's k64 may be empty here; DefaultValues.getK64 receives it as is
                // and decides the fallback.
                String serialNumber = DefaultValues.getK64(this.holder.context, serialNO);
                this.cache.putIfAbsent("k64", DidUtils.encode(serialNumber));
            }
            if (!this.cache.containsKey("k109")) {
                String lastPss = EngineProxy.getInstance(this.holder.context).lpss();
                // TextUtils.isEmpty is also true for null, so a null engine reply is stored as
                // encode("") rather than encode(null).
                if (TextUtils.isEmpty(lastPss)) {
                    this.cache.putIfAbsent("k109", DidUtils.encode(""));
                } else {
                    this.cache.putIfAbsent("k109", DidUtils.encode(lastPss));
                }
            }
            // Unlike the guarded keys, the seed is fetched from the engine on every run, though
            // putIfAbsent keeps only the first value.
            String seed = EngineProxy.getInstance(this.holder.context).getKeeperSeed();
            if (TextUtils.isEmpty(seed)) {
                this.cache.putIfAbsent("k110", DidUtils.encode(""));
            } else {
                this.cache.putIfAbsent("k110", DidUtils.encode(seed));
            }
            this.cache.putIfAbsent("k68", DidUtils.encode(AppInfoHelper.getK68(this.holder.context)));
            if (!this.cache.containsKey("k55")) {
                String blueN = source.optString("k55", "");
                Logger.debug("BlueToothN :" + blueN);
                // A missing engine value, or one starting with the "KWE" placeholder prefix, is
                // replaced by the local AppInfoHelper reading.
                if (TextUtils.isEmpty(blueN) || blueN.startsWith("KWE")) {
                    blueN = AppInfoHelper.getK55(this.holder.context);
                }
                Logger.debug("BlueTooth :" + blueN);
                this.cache.putIfAbsent("k55", DidUtils.encode(blueN));
            }
            this.cache.putIfAbsent("k85", DidUtils.encode(AppInfoHelper.getK85(this.holder.context)));
            this.cache.putIfAbsent("k74", DidUtils.encode(AppInfoHelper.getK74(this.holder.context, this.holder.store)));
            // values reported by the engine win; local ones fill the gaps
            String last_mtime = source.optString("k23", "");
            if (TextUtils.isEmpty(last_mtime)) {
                last_mtime = DefaultValues.getK23();
            }
            // put replaces any earlier value, so this key and the ones after it reflect the latest
            // run. Example: source {"k23":"x"} stores encode("x"), while an absent or empty k23
            // stores encode(DefaultValues.getK23()).
            this.cache.put("k23", DidUtils.encode(last_mtime));
            String last_ctime = source.optString("k19", "");
            if (TextUtils.isEmpty(last_ctime)) {
                last_ctime = DefaultValues.getK19();
            }
            this.cache.put("k19", DidUtils.encode(last_ctime));
            String time = source.optString("k8", "");
            if (TextUtils.isEmpty(time)) {
                time = DefaultValues.getK8();
            }
            this.cache.put("k8", DidUtils.encode(time));
            String timeZoneSec = source.optString("k16", "");
            if (TextUtils.isEmpty(timeZoneSec)) {
                timeZoneSec = DefaultValues.getK16();
            }
            this.cache.put("k16", DidUtils.encode(timeZoneSec));
            String timeId = source.optString("k27", "");
            if (TextUtils.isEmpty(timeId)) {
                timeId = DefaultValues.getK27();
            }
            this.cache.put("k27", DidUtils.encode(timeId));
            String timeN = source.optString("k28", "");
            if (TextUtils.isEmpty(timeN)) {
                timeN = DefaultValues.getK28();
            }
            this.cache.put("k28", DidUtils.encode(timeN));
            String orientation = source.optString("k52", "");
            if (TextUtils.isEmpty(orientation)) {
                orientation = DefaultValues.getK52();
            }
            this.cache.put("k52", DidUtils.encode(orientation));
            String isDriverMode = source.optString("k40", "");
            if (TextUtils.isEmpty(isDriverMode)) {
                isDriverMode = DefaultValues.getK40();
            }
            this.cache.put("k40", DidUtils.encode(isDriverMode));
            String isAirplainMode = source.optString("k37", "");
            if (TextUtils.isEmpty(isAirplainMode)) {
                isAirplainMode = DefaultValues.getK37();
            }
            this.cache.put("k37", DidUtils.encode(isAirplainMode));
            String isSyncDisabled = source.optString("k44", "");
            if (TextUtils.isEmpty(isSyncDisabled)) {
                isSyncDisabled = DefaultValues.getK44();
            }
            this.cache.put("k44", DidUtils.encode(isSyncDisabled));
            String screenTimeoutN = source.optString("k61", "");
            if (TextUtils.isEmpty(screenTimeoutN)) {
                screenTimeoutN = DefaultValues.getK61();
            }
            this.cache.put("k61", DidUtils.encode(screenTimeoutN));
            String freeSpaceN = source.optString("k58", "");
            if (TextUtils.isEmpty(freeSpaceN)) {
                freeSpaceN = DefaultValues.getK58();
            }
            this.cache.put("k58", DidUtils.encode(freeSpaceN));
            String isHapticDisabled = source.optString("k63", "");
            if (TextUtils.isEmpty(isHapticDisabled)) {
                isHapticDisabled = DefaultValues.getK63();
            }
            this.cache.put("k63", DidUtils.encode(isHapticDisabled));
            String wifiStartN = source.optString("k30", "");
            if (TextUtils.isEmpty(wifiStartN)) {
                wifiStartN = DefaultValues.getK30();
            }
            this.cache.put("k30", DidUtils.encode(wifiStartN));
            String evn = source.optString("k47", "");
            if (TextUtils.isEmpty(evn)) {
                evn = DefaultValues.getK47();
            }
            this.cache.put("k47", DidUtils.encode(evn));
            // k87 has no local fallback, so an absent engine value is stored as encode("").
            String soundId = source.optString("k87", "");
            Logger.debug("Sound Id " + soundId);
            this.cache.put("k87", DidUtils.encode(soundId));
            // These keys always get the same placeholder, whatever the device reports.
            this.cache.put("k42", DidUtils.encode("KWE_NC"));
            this.cache.put("k1", DidUtils.encode("KWE_NC"));
            this.cache.put("k60", DidUtils.encode(DefaultValues.getK60()));
            this.cache.put("k56", DidUtils.encode("KWE_NC"));
            this.cache.put("k65", DidUtils.encode("KWE_NC"));
            this.cache.put("k67", DidUtils.encode(DefaultValues.getK67(this.holder.context)));
            this.cache.put("k69", DidUtils.encode("KWE_NC"));
            // If DidUtils.encode throws, k90 falls back to the raw placeholder, which is not encoded.
            try {
                this.cache.put("k90", DidUtils.encode("KWE_NC"));
            } catch (Throwable ex) {
                this.cache.put("k90", "KWE_PE");
            }
            this.cache.put("k111", DidUtils.encode(EngineProxy.getInstance(this.holder.context).getDu()));
            if (!this.cache.containsKey("k97")) {
                // On API level 29 and above the thread blocks on the OAID helper's latch before
                // reading the static OAID; below that the field is read at once and may still be
                // empty.
                if (Build.VERSION.SDK_INT >= 29) {
                    OaidHelper.getSingletonInstance().waitCountDownLatch();
                }
                String oaid = OaidHelper.OAID;
                // An empty or placeholder-prefixed OAID falls back to the one cached in holder.store.
                if (TextUtils.isEmpty(oaid) || oaid.startsWith("KWE")) {
                    oaid = this.holder.store.getCachedOaid();
                }
                this.cache.putIfAbsent("k97", DidUtils.encode(oaid));
            }
            // The finally block runs after this line and sets collectState to 1 on every path.
            AppInfoHelper.collectState = 2;
            if (this.info != null) {
                // Elapsed milliseconds from the start of run to this line, recorded only when the
                // success path reaches it.
                this.info.collectCost = System.currentTimeMillis() - start;
            }
        } catch (Throwable th) {
            Logger.error(th);
        } finally {
            // Counting down here in finally means a waiter never stays blocked because of an
            // exception thrown above.
            this.latch.countDown();
            AppInfoHelper.collectState = 1;
        }
        Logger.debug("ttt2 " + (System.currentTimeMillis() - start));
    }
}
