package com.kwai.common.utils;

import android.content.Context;

import com.kwai.common.GlobalData;

/**
 * Shared preference values and the app id and channel handed in through KwaiGameSDK.init.
 */
public class DataUtil {
    private static final String SP_NAME = "kwai_common_sp";
    private static String appId, channel;

    public static void setAppInfo(String id, String ch) {
        appId = id;
        channel = ch;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getChannel() {
        return channel;
    }

    /** Returns null when the key was never saved. */
    public static String getSPValue(String key) {
        return GlobalData.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void saveSPValue(String key, String value) {
        GlobalData.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
