package com.kuaishou.dfp.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.kuaishou.dfp.collect.DidStore;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class DidUtils {
    public static volatile boolean idCorrecting = false;

    public static String getProcessName(int pid) {
        Context context = com.kuaishou.dfp.collect.DfpManager.getInstance().getContext();
        if (context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null && am.getRunningAppProcesses() != null) {
                for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
        }
        return android.app.Application.getProcessName();
    }

    public static String getStackTrace(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Normalizes a collected value: null becomes "", and the separators used by mapToString and
     * the property list are replaced.
     */
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().replace('#', '_').replace(';', '_');
    }

    public static boolean hasRecord(Context context) {
        return !TextUtils.isEmpty(new DidStore(context).read());
    }

    /**
     * The Java system properties, sorted. Without full, only the os.* and java.vm.* ones.
     */
    public static TreeMap<String, String> getPropertyMap(boolean full) {
        TreeMap<String, String> map = new TreeMap<>();
        Properties properties = System.getProperties();
        for (String key : properties.stringPropertyNames()) {
            if (full || key.startsWith("os.") || key.startsWith("java.vm.")) {
                map.put(key, properties.getProperty(key));
            }
        }
        return map;
    }

    public static String mapToString(Map<String, String> map) {
        if (map == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            sb.append(entry.getKey()).append('=').append(entry.getValue()).append(',');
        }
        return sb.toString();
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Whether the app is debuggable.
     */
    public static String getK22(Context context) {
        return Boolean.toString(isDebuggable(context));
    }

    /**
     * Seconds since boot.
     */
    public static String getK108() {
        return Long.toString(android.os.SystemClock.elapsedRealtime() / 1000);
    }

    /**
     * A did is "ANDROID_" and 16 hex digits; its tag is a number.
     */
    public static boolean isValidDid(String did, String didTag) {
        return did != null && did.matches("ANDROID_[0-9a-f]{16}") && didTag != null && didTag.matches("[0-9]+");
    }

    /**
     * The did computed from a collected map: "ANDROID_" and 16 hex digits of its hash.
     */
    public static String makeDid(Map<String, String> info) {
        return "ANDROID_" + HashUtil.hash(mapToString(new TreeMap<>(info)) + System.nanoTime()).substring(0, 16);
    }

    /**
     * Light mode saves the did cache asynchronously; it is on for apps that are not debuggable.
     */
    public static boolean isLightMode(Context context) {
        return !isDebuggable(context);
    }
}
