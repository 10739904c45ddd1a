/*
 * Refresh counterpart to the collect task: it writes a different set of encoded keys into a shared
 * concurrent map, many of them as the fixed placeholder "KWE_NC" and the rest from AppInfoHelper,
 * DefaultValues, DeviceIdentity, DidUtils and ConfigSyncer. k39, k31, k101 and k102 are written
 * only when absent, so existing entries survive, while the other keys are overwritten.
 * AppInfoHelper.collectState is set to 2 for the main body and reset to 1 in finally, right after
 * the latch countdown. The index handling and k93 layout follow the collect task, and refreshCost
 * is recorded in the optional stats object.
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

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

class DeviceInfoRefreshTask extends Task {
    final AppInfoHelper info;
    final ConcurrentHashMap results;
    final boolean isFirst;
    final EnvInfo stats;
    final CountDownLatch done;

    DeviceInfoRefreshTask(AppInfoHelper info, ConcurrentHashMap results, boolean isFirst, EnvInfo stats, CountDownLatch done) {
        this.info = info;
        this.results = results;
        this.isFirst = isFirst;
        this.stats = stats;
        this.done = done;
    }

    @Override
    public void run() {
        long curTime = System.currentTimeMillis();

        String k86;

        String k53;
        String k45;
        String k33;
        String k15;
        try {
            // The containsKey check avoids calling getK39 when the key already exists; putIfAbsent
            // still keeps a value that another writer may have inserted between the check and the
            // put.
            if (!results.containsKey("k39")) {
                results.putIfAbsent("k39", DidUtils.encode(Long.toString(AppInfoHelper.getK39())));
            }
            if (!results.containsKey("k31")) {
                String k31Result;
                // The DfpManager old-user flag picks which AppInfoHelper source supplies k31.
                if (DfpManager.getInstance().isOldUser()) {
                    k31Result = AppInfoHelper.getK31ForOldUser(this.info.context, true);
                } else {
                    k31Result = AppInfoHelper.getK31(this.info.context);
                }
                results.putIfAbsent("k31", DidUtils.encode(k31Result));
            }
            // k57 is always recomputed and overwrites any existing entry.
            String k57 = AppInfoHelper.getK57(this.info.context, this.info.store);
            results.put("k57", DidUtils.encode(k57));

            //k101
            results.putIfAbsent("k101",DidUtils.encode(ConfigSyncer.query(new String(Base64.decode("Y2F0IC9zeXMvZGV2aWNlcy9zb2MwL3NlcmlhbF9udW1iZXI=", Base64.DEFAULT)))));
            //k102
            String k102Command = (new String(Base64.decode("Y2F0IC9wcm9jL3N5cy9rZXJuZWwvcmFuZG9tL2Jvb3RfaWQ=", Base64.DEFAULT)));
            // putIfAbsent keeps an existing k102. The collect task writes k102 with put, so its
            // value replaces this one whenever it writes afterwards.
            results.putIfAbsent("k102",DidUtils.encode(ConfigSyncer.query(k102Command)));

            // 2 while this task runs, set back to 1 in finally
            AppInfoHelper.collectState = 2;
            String k38 = "KWE_NC";
            this.results.put("k38", DidUtils.encode(k38));
            //k3
            String k3 = this.info.getK3();
            this.results.put("k3", DidUtils.encode(k3));
            // k4
            this.results.put("k4", DidUtils.encode("KWE_NC"));
            // k5
            this.results.put("k5", DidUtils.encode(Long.toString(AppInfoHelper.getK5())));
            // k6
            this.results.put("k6", DidUtils.encode(AppInfoHelper.getK6()));

            // k7
            String deviceId = DeviceIdentity.getInstance().getK7();
            // A null or empty k7 from DeviceIdentity is stored as "KWE_OTHER".
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = "KWE_OTHER";
            }
            results.put("k7", DidUtils.encode(deviceId));

            // k10
            this.results.put("k10", DidUtils.encode(AppInfoHelper.getK10()));
            // k11
            this.results.put("k11", DidUtils.encode(this.info.getK11()));

            // k12
            String k12 = DefaultValues.getK12();
            results.put("k12", DidUtils.encode(k12));

            // k13
            String k13 = "KWE_NC";
            results.put("k13", DidUtils.encode(k13));

            //k14
            results.put("k14", DidUtils.encode(DeviceProps.getK14()));

            //k15
            k15 = "KWE_NC";
            results.put("k15", DidUtils.encode(k15));
            //k17
            String k17 = ConfigSyncer.getK17();
            results.put("k17", DidUtils.encode(k17));
            //k18
            results.put("k18", DidUtils.encode(DefaultValues.getK18()));
            //k20
            results.put("k20", DidUtils.encode("KWE_NC"));

            //k22
            results.put("k22", DidUtils.encode(DidUtils.getK22(this.info.context)));
            //k62
            results.put("k62", DidUtils.encode("KWE_NC"));
            //k41
            String k41  = this.info.getK41();
            results.put("k41", DidUtils.encode(k41));
            //k81
            results.put("k81", DidUtils.encode("KWE_NC"));
            //k24
            String k24 = "KWE_NC";
            results.put("k24", DidUtils.encode(k24));
            //k25
            String k25 = this.info.getK25();
            results.put("k25", DidUtils.encode(k25));
            //k26
            results.put("k26", DidUtils.encode(DefaultValues.getK26()));
            //k46
            String k46  = Long.toString(AppInfoHelper.getK46());
            results.put("k46", DidUtils.encode(k46));
            //k48
            String k48 = "KWE_NC";
            results.put("k48", DidUtils.encode(k48));
            //k29
            String k29  = AppInfoHelper.getK29();
            results.put("k29", DidUtils.encode(k29));
            //k2
            String k2 = DefaultValues.getK2(this.info.context);
            results.put("k2", DidUtils.encode(k2));
            //k79
            results.put("k79", DidUtils.encode("KWE_NC"));
            //k21
            results.put("k21", DidUtils.encode("KWE_NC"));
            //k103
            results.put("k103", DidUtils.encode("KWE_NC"));
            //k104
            results.put("k104", DidUtils.encode("KWE_NC"));

            //k32
            results.put("k32", DidUtils.encode("KWE_NC"));
            //k33
            k33 = DefaultValues.getK33();
            results.put("k33", DidUtils.encode(k33));
            //k34
            results.put("k34", DidUtils.encode(AppInfoHelper.getK34(this.info.context)));
            //k43
            results.put("k43", DidUtils.encode(AppInfoHelper.getK43(this.info.context, this.info.store)));
            //k35
            results.put("k35", DidUtils.encode(AppInfoHelper.getK35()));
            //k36
            results.put("k36", DidUtils.encode(this.info.getK36()));
            //k84
            results.put("k84", DidUtils.encode(AppInfoHelper.getK84()));

            k45 = "KWE_NC";
            //k45
            results.put("k45", DidUtils.encode(k45));

            //k49
            String k49 = Long.toString(this.info.getK49());
            results.put("k49", DidUtils.encode(k49));

            //k50
            String k50 = "KWE_NC";
            results.put("k50", DidUtils.encode(k50));
            //k51
            String k51 = "KWE_NC";
            results.put("k51", DidUtils.encode(k51));

            //k75
            results.put("k75",DidUtils.encode(AppInfoHelper.getK75(this.info.context, this.info.store)));
            //k80
            String sdnFull = AppInfoHelper.getK80(this.info.context,true,false).first;
            results.put("k80",DidUtils.encode(sdnFull));
            //k73
            results.put("k73", DidUtils.encode(AppInfoHelper.getK73(this.info.context,this.info.store)));

            //k53
            k53 = "KWE_NC";
            results.put("k53", DidUtils.encode(k53));
            //k54

            String k54 = DefaultValues.getK54();
            results.put("k54", DidUtils.encode(k54));

            //k88
            String ICCID = DefaultValues.getK88(this.info.context);
            results.put("k88", DidUtils.encode(ICCID));

            String k96 = this.info.getK96();
            results.put("k96", DidUtils.encode(k96));

            // These put calls replace any entries already present under these keys, so, for
            // example, an existing k72 becomes "KWE_NC". k71 gets the same "KWE_NPN" as in the
            // collect task.
            results.put("k70",DidUtils.encode("KWE_NC"));
            results.put("k71",DidUtils.encode("KWE_NPN"));
            results.put("k72",DidUtils.encode("KWE_NC"));
            results.put("k76",DidUtils.encode("KWE_NC"));
            results.put("k77",DidUtils.encode(AppInfoHelper.getK77(this.info.context)));
            results.put("k78",DidUtils.encode("KWE_NC"));

            // Same rule as the collect task: "KWE_FIRST" only for a first run with no stored
            // record.
            if(this.isFirst && !DidUtils.hasRecord(this.info.context)){
                this.results.put("k83", DidUtils.encode("KWE_FIRST"));
            } else {
                this.results.put("k83", DidUtils.encode(AppInfoHelper.getK83(this.info.context)));
            }
            long index = this.info.store.getIndex();
            // The wrap to 0 keeps index + 1 below from overflowing.
            if (index >= Long.MAX_VALUE) {
                index = 0;
            }
            // Used for k89 and, when non-empty, for field "4" of k93.
            String crtt = EngineProxy.getInstance(this.info.context).crtt();
            results.put("k89", DidUtils.encode(AppInfoHelper.getK89(crtt)));

            boolean trigger = false;
            // k93 has the same fields as in the collect task; any failure, including crtt that is
            // not valid JSON, leaves the unencoded "KWE_PE" instead.
            try {
                trigger = this.info.store.isTrigger();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("1", Long.toString(index));
                jsonObject.put("0", this.info.reportTag);
                jsonObject.put("2", Boolean.toString(trigger));
                if(!TextUtils.isEmpty(crtt)){
                    JSONObject crttO = new JSONObject(crtt);
                    jsonObject.put("4", crttO.optString("1", "KWE_N"));
                }
                jsonObject.put("8", ErrorReporter.lastError);
                jsonObject.put("11", DidUtils.encode(new DidStore(this.info.context).read()));
                this.results.put("k93", DidUtils.encode(jsonObject.toString()));
            } catch (Throwable e) {
                this.results.put("k93", "KWE_PE");
            }

            try {
                // The index advances only after k93 captured the old value; if setIndex throws,
                // none of the keys below are written and refreshCost stays unset.
                this.info.store.setIndex(index + 1);
                long k92 = System.currentTimeMillis();
                results.put("k92", DidUtils.encode(Long.toString(k92)));

                k86 = AppInfoHelper.getK86(this.info.context);
                results.put("k86", DidUtils.encode(k86));

                // k98 and k99 are always the encoding of an empty string.
                results.put("k98", DidUtils.encode(""));
                results.put("k99", DidUtils.encode(""));
                String k59 = AppInfoHelper.getK59(this.info.context, false);
                results.put("k59", DidUtils.encode(k59));

                // Here k91 is only a placeholder; the collect task derives k91 from the property
                // map.
                results.put("k91", DidUtils.encode("KWE_NC"));

                //k100
                results.put("k100", DidUtils.encode("KWE_N"));
                //k82 and its hash as k9
                String btid = AppInfoHelper.getK82(info.context);
                results.put("k82", DidUtils.encode(btid));
                String btidMd5 = HashUtil.hash(btid);
                results.put("k9", DidUtils.encode(btidMd5));
                //k95
                results.put("k95", DidUtils.encode(EnvDetector.getK95(this.info.context)));
                //k94
                results.put("k94", DidUtils.encode(ConfigSyncer.getK94(this.info.context)));

                //k107
                results.put("k107", DidUtils.encode(DeviceIdentity.getInstance().getK107()));
                //k108
                results.put("k108",DidUtils.encode(DidUtils.getK108()));

                // Recorded only when every step through k108 completed without throwing.
                if (this.stats != null) {
                    this.stats.refreshCost = System.currentTimeMillis() - curTime;
                }
            } catch (Throwable e) {
                Logger.error(e);
            }
        } catch (Throwable e) {
            Logger.error(e);
        } finally {
            // The countdown and the state reset both run on every path, so waiters are released
            // and collectState returns to 1 even after an error.
            this.done.countDown();
            AppInfoHelper.collectState = 1;
        }
        Logger.debug("ttt1 " + (System.currentTimeMillis() - curTime));
    }
}
