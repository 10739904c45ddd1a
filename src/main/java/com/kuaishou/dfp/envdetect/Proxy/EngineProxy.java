package com.kuaishou.dfp.envdetect.Proxy;

import android.content.Context;

import com.kuaishou.dfp.util.Logger;
import com.middleware.security.MXSec;

/**
 * Asks the security engine for the values it collects. Each answer is a String; "" when the engine
 * gives none, so the callers' local fallbacks apply.
 */
public class EngineProxy {
    // engine call that answers one named value
    static final int QUERY = 1114115;

    private static volatile EngineProxy instance;

    private final Context context;

    private EngineProxy(Context context) {
        this.context = context;
    }

    public static EngineProxy getInstance(Context context) {
        if (instance == null) {
            synchronized (EngineProxy.class) {
                if (instance == null) {
                    instance = new EngineProxy(context);
                }
            }
        }
        return instance;
    }

    private String ask(String name) {
        try {
            Object answer = MXSec.get().getWrapper().dfpCall(QUERY, new Object[]{context, name});
            return answer instanceof String ? (String) answer : "";
        } catch (Throwable e) {
            Logger.error(e);
            return "";
        }
    }

    public String bqp() {
        return ask("bqp");
    }

    public String gRdi() {
        return ask("gRdi");
    }

    public String lpss() {
        return ask("lpss");
    }

    public String getKeeperSeed() {
        return ask("getKeeperSeed");
    }

    public String crtt() {
        return ask("crtt");
    }

    public String getDu() {
        return ask("getDu");
    }
}
