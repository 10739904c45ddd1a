package com.kuaishou.dfp.collect;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The cloud did cache. It keeps the device it was saved on, so a copy on another device shows as a
 * clone.
 */
public class LocalDidStore {
    private static volatile LocalDidStore instance;

    private final Context context;
    private final SharedPreferences prefs;

    private LocalDidStore(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("dfp_local_did", Context.MODE_PRIVATE);
    }

    public static LocalDidStore getInstance(Context context) {
        if (instance == null) {
            synchronized (LocalDidStore.class) {
                if (instance == null) {
                    instance = new LocalDidStore(context);
                }
            }
        }
        return instance;
    }

    /**
     * ((needFetch, cloned), cache): no cache gives ((true, false), null); otherwise the map holds
     * "cache_did" and "cache_tag_did", and cloned tells the cache was saved on another device.
     */
    public Pair<Pair<Boolean, Boolean>, ConcurrentHashMap<String, String>> loadDidCache() {
        if (!prefs.contains("cache_did")) {
            return new Pair<>(new Pair<>(true, false), null);
        }
        ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();
        cache.put("cache_did", prefs.getString("cache_did", ""));
        cache.put("cache_tag_did", prefs.getString("cache_tag_did", ""));
        String device = prefs.getString("cache_device", "");
        boolean cloned = !TextUtils.equals(device, AppInfoHelper.getK31(context));
        return new Pair<>(new Pair<>(false, cloned), cache);
    }

    public void clear() {
        prefs.edit().clear().commit();
    }

    /**
     * In light mode the save is written in the background.
     */
    public void saveDid(String did, String didTag, boolean light) {
        SharedPreferences.Editor editor = prefs.edit()
                .putString("cache_did", did)
                .putString("cache_tag_did", didTag)
                .putString("cache_device", AppInfoHelper.getK31(context));
        if (light) {
            editor.apply();
        } else {
            editor.commit();
        }
    }
}
