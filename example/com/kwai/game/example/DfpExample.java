/*
 * Runs the device-id library end to end against a local IdServer whose address is set in the
 * dfp.server property, with a fixed Android id written to settings first. DfpManager and
 * CloudIdManager are then called in a game's order. Both callback objects push a text line into
 * one blocking queue, and each step waits for its answer with a 20-second poll, which yields null
 * on timeout instead of hanging. Fixed sleeps and the server's per-path request counts check the
 * background work, and the server is stopped in finally.
 */
package com.kwai.game.example;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.kuaishou.dfp.ResponseDfpCallback;
import com.kuaishou.dfp.ResponseDidCallback;
import com.kuaishou.dfp.cloudid.CloudIdManager;
import com.kuaishou.dfp.collect.DfpManager;
import com.kuaishou.dfp.collect.DidStore;
import com.kuaishou.dfp.server.IdServer;
import com.kuaishou.dfp.util.EnvInfo;

import org.json.JSONObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Device id and cloud id as a game uses them, against the id server stand-in on loopback (the
 * system property dfp.server points at it).
 */
public class DfpExample {

    public static String run(Activity activity) throws Exception {
        StringBuilder out = new StringBuilder();
        Context context = activity.getApplicationContext();
        IdServer server = new IdServer(0);
        System.setProperty("dfp.server", server.getAddress());
        // under Robolectric the device has no Android id until one is set
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5e0f1a2b3c4d5e6f");
        // A thread-safe unbounded queue, because callbacks can arrive on other threads while run
        // waits in poll.
        final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        ResponseDidCallback didCallback = new ResponseDidCallback() {
            @Override
            public void onGetDid(String did, int didTag, String decision) {
                answers.add("did " + did + " tag " + didTag + " decision " + decision);
            }

            @Override
            public void onError(int code, String message) {
                answers.add("error " + code);
            }
        };
        ResponseDfpCallback dfpCallback = new ResponseDfpCallback() {
            @Override
            public void onSuccess(String did) {
                answers.add("did " + did);
            }

            @Override
            public void onFailed(int code, String message) {
                answers.add("failed " + code + " " + message);
            }
        };
        try {
            DfpManager dfp = DfpManager.getInstance();
            DfpManager.setDebugEnabled(true);
            dfp.init(context, "example", null, null, "", false);
            dfp.getDid(false, didCallback);
            // Without an answer within 20 seconds poll returns null, and the log shows "getDid:
            // null".
            out.append("getDid: ").append(answers.poll(20, TimeUnit.SECONDS)).append('\n');
            dfp.getDidAsync(dfpCallback);
            // Two async requests share one callback; the two polls below read both answers in
            // arrival order, each waiting up to 20 seconds.
            dfp.getDidAsync(dfpCallback);
            out.append("getDidAsync twice: ").append(answers.poll(20, TimeUnit.SECONDS))
                    .append(", ").append(answers.poll(20, TimeUnit.SECONDS)).append('\n');
            dfp.startEnvCheck();
            // A fixed 300 ms pause before isEnvSafe is read, giving work started by startEnvCheck
            // time to finish.
            Thread.sleep(300);
            out.append("isEnvSafe: ").append(dfp.isEnvSafe()).append('\n');
            // The policy object sets dfp and rp to 1 before scheduleRp; the one-second sleep after
            // it comes before the /report and /config counts are read.
            dfp.applyPolicyConfig(context, new JSONObject().put("dfp", 1).put("rp", 1));
            dfp.scheduleRp();
            Thread.sleep(1000);
            out.append("scheduleRp: reports ").append(server.count("/report")).append(", config syncs ")
                    .append(server.count("/config")).append('\n');

            CloudIdManager cloud = CloudIdManager.getInstance(context);
            cloud.start(true, false, didCallback, new EnvInfo());
            out.append("cloud start: ").append(answers.poll(20, TimeUnit.SECONDS)).append('\n');
            cloud.onUserAgreed();
            // Checks every 50 ms, at most 200 times (about 10 seconds), until the server has seen
            // a /correct request; the extra 300 ms afterwards comes before DidStore's decision is
            // read.
            for (int i = 0; i < 200 && server.count("/correct") == 0; i++) {
                Thread.sleep(50);
            }
            Thread.sleep(300);
            out.append("onUserAgreed: id correction requests ").append(server.count("/correct"))
                    .append(", decision ").append(new DidStore(context).getDecision()).append('\n');
            cloud.release();
            DfpManager.setDebugEnabled(false);
        } finally {
            // Runs on every exit from the try, including an exception or an interrupted poll, so
            // the server is stopped either way.
            server.stop();
        }
        return out.toString();
    }
}
