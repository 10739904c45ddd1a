package com.kuaishou.dfp.common;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The dfp settings, kept in preferences: the channel, the policies that applyPolicyConfig saves
 * ("plc" + key, as {"1":0} or {"1":1}) and what config sync brings.
 */
public class ConfigStore {
    private final SharedPreferences prefs;

    public ConfigStore(Context context) {
        this.prefs = context.getSharedPreferences("dfp_config", Context.MODE_PRIVATE);
    }

    public void save(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public String get(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void setChannel(String channel) {
        save("channel", channel);
    }

    public String getChannel() {
        return get("channel", "unknow");
    }

    /**
     * Policy "dfp"; on unless saved as 0.
     */
    public boolean isDfpEnabled() {
        return isPolicyOn("dfp");
    }

    /**
     * Policy "rp"; on unless saved as 0.
     */
    public boolean isReportEnabled() {
        return isPolicyOn("rp");
    }

    private boolean isPolicyOn(String key) {
        try {
            return new JSONObject(get("plc" + key, "{\"1\":1}")).optInt("1", 1) == 1;
        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * Milliseconds to wait before the device report; 0 unless config sync set it.
     */
    public long getEnvDelay() {
        try {
            return Long.parseLong(get("env_delay", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
