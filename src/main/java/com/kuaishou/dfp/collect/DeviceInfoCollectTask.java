/*
 * Fills a shared concurrent map with encoded device attributes under keys such as "k23" and "k55".
 * Each attribute comes from the JSON that the engine proxy's bqp() returns when that value is
 * present and non-empty, and otherwise from DefaultValues or AppInfoHelper. Stored values go
 * through DidUtils.encode, except the raw "KWE_PE" markers written when building k93 or k90
 * throws. Along the way the task advances the store's index and, when a stats object is given,
 * records the elapsed time. Its finally block counts down the latch passed in, so a caller waiting
 * on that latch is released whether collection succeeded or threw.
 */
package com.kuaishou.dfp.collect;

import android.text.TextUtils;
import android.util.Base64;

import com.kuaishou.dfp.util.DidUtils;
import com.kuaishou.dfp.util.EnvInfo;
import com.kuaishou.dfp.util.Logger;
import com.kuaishou.dfp.util.task.Task;
import com.kuaishou.dfp.util.HashUtil;
import com.kuaishou.dfp.util.ConfigSyncer;
import com.kuaishou.dfp.envdetect.EnvDetector;
import com.kuaishou.dfp.envdetect.Proxy.EngineProxy;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceInfoCollectTask extends Task {
    final AppInfoHelper info;
    /**
     * Shared with the caller and filled in place; keys are strings such as "k23" and values are
     * mostly DidUtils-encoded strings.
     */
    final ConcurrentHashMap results;
    /**
     * Only matters for k83: together with the absence of a DidUtils record it selects the
     * "KWE_FIRST" marker.
     */
    final boolean isFirst;
    final EnvInfo stats;
    /**
     * Counted down exactly once, in the finally block of run().
     */
    final CountDownLatch done;

    DeviceInfoCollectTask(AppInfoHelper info, ConcurrentHashMap results, boolean isFirst, EnvInfo stats, CountDownLatch done) {
        this.info = info;
        this.results = results;
        this.isFirst = isFirst;
        this.stats = stats;
        this.done = done;
    }

    @Override
    public void run() {
        long curTime = System.currentTimeMillis();
        try {
            // values from the engine take precedence over the local defaults
            String bqp = EngineProxy.getInstance(info.context).bqp();
            // Stays null when bqp() is empty or fails to parse; a parse error is only logged, so
            // collection continues with an empty object.
            JSONObject source = null;
            if (!TextUtils.isEmpty(bqp)) {
                Logger.debug("bqp: " + bqp);
                try {
                    source = new JSONObject(bqp.trim());
                } catch (JSONException e) {
                    Logger.error(e);
                }
            }

            // With an empty object every optString below returns "", so every engine-backed key
            // falls back to its local source.
            if (source == null) {
                source = new JSONObject();
            }

            // k23
            String k23 = source.optString("k23", "");
            // Each block follows the same pattern: the engine value wins and an empty one is
            // replaced. For example, bqp {"k23":"x"} stores encode("x"), while a missing "k23"
            // stores encode(DefaultValues.getK23()).
            if (TextUtils.isEmpty(k23)) {
                k23 = DefaultValues.getK23();
            }
            results.put("k23", DidUtils.encode(k23));

            // k19
            String k19 = source.optString("k19", "");
            if (TextUtils.isEmpty(k19)) {
                k19 = DefaultValues.getK19();
            }
            results.put("k19", DidUtils.encode(k19));

            // k8
            String k8 = source.optString("k8", "");
            if (TextUtils.isEmpty(k8)) {
                k8 = DefaultValues.getK8();
            }
            results.put("k8", DidUtils.encode(k8));
            
            // k16
            String k16 = source.optString("k16", "");
            if (TextUtils.isEmpty(k16)) {
                k16 = DefaultValues.getK16();
            }
            results.put("k16", DidUtils.encode(k16));

            // k27
            String k27 = source.optString("k27", "");
            if (TextUtils.isEmpty(k27)) {
                k27 = DefaultValues.getK27();
            }
            results.put("k27", DidUtils.encode(k27));

            // k28
            String k28 = source.optString("k28", "");
            if (TextUtils.isEmpty(k28)) {
                k28 = DefaultValues.getK28();
            }
            results.put("k28", DidUtils.encode(k28));


            // k52
            String k52 = source.optString("k52", "");
            if (TextUtils.isEmpty(k52)) {
                k52 = DefaultValues.getK52();
            }
            results.put("k52", DidUtils.encode(k52));

            // k40
            String k40 = source.optString("k40", "");
            if (TextUtils.isEmpty(k40)) {
                k40 = DefaultValues.getK40();
            }
            results.put("k40", DidUtils.encode(k40));


            // k37
            String k37 = source.optString("k37", "");
            if (TextUtils.isEmpty(k37)) {
                k37 = DefaultValues.getK37();
            }
            results.put("k37", DidUtils.encode(k37));

            // k44
            String k44 = source.optString("k44", "");
            if (TextUtils.isEmpty(k44)) {
                k44 = DefaultValues.getK44();
            }
            results.put("k44", DidUtils.encode(k44));

            // k61
            String k61 = source.optString("k61", "");
            if (TextUtils.isEmpty(k61)) {
                k61 = DefaultValues.getK61();
            }
            results.put("k61", DidUtils.encode(k61));
            
            // k58
            String k58 = source.optString("k58", "");
            if (TextUtils.isEmpty(k58)) {
                k58 = DefaultValues.getK58();
            }
            results.put("k58", DidUtils.encode(k58));

            // k63
            String k63 = source.optString("k63", "");
            if (TextUtils.isEmpty(k63)) {
                k63 = DefaultValues.getK63();
            }
            results.put("k63", DidUtils.encode(k63));

            // k30
            String k30 = source.optString("k30", "");
            if (TextUtils.isEmpty(k30)) {
                k30 = DefaultValues.getK30();
            }
            results.put("k30", DidUtils.encode(k30));

            // k47
            String k47 = source.optString("k47", "");
            if (TextUtils.isEmpty(k47)) {
                k47 = DefaultValues.getK47();
            }
            results.put("k47", DidUtils.encode(k47));

            // k87
            String k87 = source.optString("k87", "");
            // k87 has no fallback, so a missing engine value is stored as encode("").
            Logger.debug("Sound Id " + k87);
            results.put("k87", DidUtils.encode(k87));

            // k42
            String k42 = info.getK42();
            results.put("k42", DidUtils.encode(k42));

            // k1
            String k1 = DefaultValues.getK1();
            results.put("k1", DidUtils.encode(k1));

            // k60
            String k60 = DefaultValues.getK60();
            results.put("k60", DidUtils.encode(k60));

            // k55
            String k55 = source.optString("k55", "");
            Logger.debug("BlueToothN :" + k55);
            // Besides an empty value, any engine value starting with "KWE" (for example "KWE_N")
            // is treated as unusable and replaced by AppInfoHelper.getK55.
            if (TextUtils.isEmpty(k55) || k55.startsWith("KWE")) {
                k55 = AppInfoHelper.getK55(info.context);
            }
            Logger.debug("BlueTooth :" + k55);
            results.put("k55", DidUtils.encode(k55));

            // k56
            String k56 = DefaultValues.getK56();
            results.put("k56", DidUtils.encode(k56));

            // k59
            String k59 = AppInfoHelper.getK59(info.context, false);
            results.put("k59", DidUtils.encode(k59));

            // k64
            String nativeK64 = source.optString("k64", "");
            Logger.info("serial native :" + nativeK64);
            // The engine value is not tested here; it is handed with the context to
            // DefaultValues.getK64, which produces the stored k64.
            String k64 = DefaultValues.getK64(this.info.context, nativeK64);
            results.put("k64", DidUtils.encode(k64));

            // k82 and its hash as k9
            String btid = AppInfoHelper.getK82(this.info.context);
            results.put("k82", DidUtils.encode(btid));
            // k9 is the hash of the same k82 value, so both keys come from one read.
            String btidMd5 = HashUtil.hash(btid);
            results.put("k9", DidUtils.encode(btidMd5));
            // k65
            this.results.put("k65", DidUtils.encode(this.info.getK65()));

            // k66
            results.put("k66", DidUtils.encode(AppInfoHelper.getK66(this.info.context)));

            // k67
            results.put("k67", DidUtils.encode(DefaultValues.getK67(this.info.context)));

            // k68
            results.put("k68", DidUtils.encode(AppInfoHelper.getK68(this.info.context)));
            //k69
            results.put("k69", DidUtils.encode(DefaultValues.getK69(this.info.context)));
            //k70
            results.put("k70", DidUtils.encode(""));  //空
            //k71
            results.put("k71", DidUtils.encode("KWE_NPN"));
            //k72
            results.put("k72", DidUtils.encode(DefaultValues.getK72(this.info.context)));
            //k73
            results.put("k73", DidUtils.encode(AppInfoHelper.getK73(this.info.context,this.info.store)));
            //k74
            results.put("k74", DidUtils.encode(AppInfoHelper.getK74(this.info.context, this.info.store)));
            //k76
            results.put("k76",DidUtils.encode(this.info.getK76()));
            //k77
            results.put("k77", DidUtils.encode(AppInfoHelper.getK77(this.info.context)));
            //k78
            results.put("k78", DidUtils.encode(DefaultValues.getK78(this.info.context)));
            // "KWE_FIRST" is stored only when this is a first run and DidUtils finds no stored
            // record; in every other case getK83 supplies the value.
            if (isFirst && !DidUtils.hasRecord(this.info.context)) {
                this.results.put("k83", DidUtils.encode("KWE_FIRST"));
            } else {
                this.results.put("k83", DidUtils.encode(AppInfoHelper.getK83(this.info.context)));
            }
            results.put("k85",DidUtils.encode(AppInfoHelper.getK85((this.info.context))));

            String k86 = AppInfoHelper.getK86(info.context);
            results.put("k86", DidUtils.encode(k86));

            // Fetched once and reused both for k89 and for field "4" of k93.
            String crtt = EngineProxy.getInstance(this.info.context).crtt();
            results.put("k89", DidUtils.encode(AppInfoHelper.getK89(crtt)));

            //k94
            results.put("k94", DidUtils.encode(ConfigSyncer.getK94(this.info.context)));

            String k105 = EngineProxy.getInstance(this.info.context).gRdi();
            results.put("k105", DidUtils.encode(k105));
            String k106 = HashUtil.hash(k105);
            results.put("k106", DidUtils.encode(k106));

            //k109 lpss
            String lpss = EngineProxy.getInstance(this.info.context).lpss();
            // Unlike most keys, k109 and k110 use putIfAbsent, so an entry already in the shared
            // map is kept; an empty engine value is stored as encode("").
            if (TextUtils.isEmpty(lpss)) results.putIfAbsent("k109", DidUtils.encode(""));
            else results.putIfAbsent("k109", DidUtils.encode(lpss));

            //k110 seed
            String k110 = EngineProxy.getInstance(this.info.context).getKeeperSeed();
            if (TextUtils.isEmpty(k110)) results.putIfAbsent("k110", DidUtils.encode(""));
            else results.putIfAbsent("k110", DidUtils.encode(k110));

            long index = this.info.store.getIndex();
            // Resetting at Long.MAX_VALUE keeps the index + 1 written below from wrapping to a
            // negative number.
            if (index >= Long.MAX_VALUE) {
                index = 0;
            }
            boolean trigger = false;
            try {
                // If isTrigger, JSON building or crtt parsing throws, k93 becomes the unencoded
                // "KWE_PE" instead.
                trigger = this.info.store.isTrigger();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("0", this.info.reportTag);
                jsonObject.put("1", Long.toString(index));
                jsonObject.put("2", Boolean.toString(trigger));

                // Field "4" appears only for a non-empty crtt: crtt's "1" value, or "KWE_N" when
                // that key is missing; crtt that is not valid JSON throws here.
                if(!TextUtils.isEmpty(crtt)){
                    JSONObject crttO = new JSONObject(crtt);
                    jsonObject.put("4", crttO.optString("1", "KWE_N"));
                }
                jsonObject.put("8", ErrorReporter.lastError);
                // The stored record is encoded once inside the JSON, and the whole JSON string is
                // encoded again when put as k93.
                jsonObject.put("11", DidUtils.encode(new DidStore(this.info.context).read()));
                results.put("k93", DidUtils.encode(jsonObject.toString()));
            } catch (Throwable e) {
                this.results.put("k93", "KWE_PE");
            }

            try {
                // The increment runs after k93 was built, so k93 carries the index before the
                // increment. If setIndex throws, the rest of this block (k95 through k102 and
                // collectCost) is skipped.
                this.info.store.setIndex(index + 1);
                //k95
                results.put("k95", DidUtils.encode(EnvDetector.getK95(this.info.context)));

                // Declared outside the inner try so that k91 can still use it after a k90 failure,
                // in which case it may still be null.
                TreeMap<String, String> map = null;
                try {
                    map = DidUtils.getPropertyMap(false);
                    StringBuffer sb = new StringBuffer();
                    // Entries with an empty key or value are skipped, and the TreeMap yields keys
                    // in sorted order; for example {a=1, b=""} gives "a#1;".
                    if (map != null && map.size() > 0) {
                        for (Map.Entry<String, String> entry : map.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                                sb.append(key)
                                        .append("#")
                                        .append(value)
                                        .append(";");
                            }
                        }
                    }

                    //k90
                    results.put("k90", DidUtils.encode(sb.toString()));
                } catch (Throwable e) {
                    // The marker is stored unencoded, as for k93.
                    this.results.put("k90", "KWE_PE");
                }
                long k92 = System.currentTimeMillis();
                //k92
                results.put("k92", DidUtils.encode(Long.toString(k92)));

                // Receives the same map used for k90, or null if getPropertyMap threw.
                String k91 = DidUtils.mapToString(map);
                //k91
                results.put("k91", DidUtils.encode(k91));
                //k100
                results.put("k100", DidUtils.encode("KWE_N"));
                //k102
                String k102Command = (new String(Base64.decode("Y2F0IC9wcm9jL3N5cy9rZXJuZWwvcmFuZG9tL2Jvb3RfaWQ=", Base64.DEFAULT)));
                results.put("k102",DidUtils.encode(ConfigSyncer.query(k102Command)));

                // collectCost is set only when every step up to k102 finished without throwing.
                if (this.stats != null) {
                    this.stats.collectCost = System.currentTimeMillis() - curTime;
                }
            } catch (Throwable e) {
                Logger.error(e);
            }
        } catch (Throwable e) {
            Logger.error(e);
        } finally {
            // Runs on success and on every caught throwable, so a caller awaiting the latch is
            // never left blocked by this task.
            this.done.countDown();
        }
        // Measured after the latch is released, so this logged time can exceed collectCost.
        Logger.debug("ttt2 " + (System.currentTimeMillis() - curTime));
    }
}
