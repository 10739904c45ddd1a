/*
 * Builds flat string maps of report fields and passes each to Log.report under an event name for
 * one step. The steps are: the game asking for a load, the load handed to a channel, the channel's
 * failure or result, and the result returned to the game. Three more events cover the guaranteed
 * video. The five request events share the field set built by base. The guaranteed events carry
 * only the app id, the urlMd5 argument as url and, for the show event, a type. Null strings such
 * as channel or seq go into the HashMap as null values.
 */
package com.kwai.allin.ad;

import com.kwai.allin.ad.base.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the steps of an ad request and of the guaranteed video through Log.report.
 */
public class Statistics {

    private static Map<String, String> base(String channel, String slotId, int type, int callFrom, String seq, String position, long startTimestamp, String scene) {
        Map<String, String> m = new HashMap<>();
        m.put("ad_product", channel);
        m.put("ad_slot", slotId);
        // ad_source holds callFrom; the channel itself goes into ad_product.
        m.put("ad_type", type + "");
        m.put("ad_source", callFrom + "");
        m.put("seq", seq);
        m.put("position", position);
        // Measured when the report is built, e.g. a startTimestamp of 1000 with the clock at 1450
        // gives "450".
        m.put("cost", (System.currentTimeMillis() - startTimestamp) + "");
        m.put("scene", scene);
        return m;
    }

    public static void reportLoadStartFromGameToAllin(String channel, String slotId, int type, int callFrom, String seq, String position, long startTimestamp, String scene) {
        Log.report("allin_sdk_ad_game_load", base(channel, slotId, type, callFrom, seq, position, startTimestamp, scene));
    }

    public static void reportLoadStartFromAllinToChannel(String channel, String slotId, int type, int callFrom, String seq, String position, long startTimestamp, String scene) {
        Log.report("allin_sdk_ad_channel_load", base(channel, slotId, type, callFrom, seq, position, startTimestamp, scene));
    }

    public static void reportFailureFromChannelToAllin(String channel, String slotId, int type, int callFrom, String seq, String position, long startTimestamp, String scene) {
        Log.report("allin_sdk_ad_channel_fail", base(channel, slotId, type, callFrom, seq, position, startTimestamp, scene));
    }

    public static void reportResultFromChannelToAllin(String channel, String slotId, int type, int callFrom, String seq, String position, long startTimestamp, String scene) {
        Log.report("allin_sdk_ad_channel_result", base(channel, slotId, type, callFrom, seq, position, startTimestamp, scene));
    }

    public static void reportResultFromAllinToGame(String channel, String slotId, int type, int callFrom, boolean fromCache, String seq, String position, long startTimestamp, String scene) {
        Map<String, String> m = base(channel, slotId, type, callFrom, seq, position, startTimestamp, scene);
        // Only the game-result event records whether the ad came from a cache, as "true" or
        // "false".
        m.put("cache", fromCache + "");
        Log.report("allin_sdk_ad_game_result", m);
    }

    public static void reportGuaranteedVideoShow(String appId, String urlMd5, int type) {
        Map<String, String> m = new HashMap<>();
        m.put("app_id", appId);
        m.put("url", urlMd5);
        m.put("type", type + "");
        Log.report("allin_sdk_guaranteed_video_show", m);
    }

    public static void reportGuaranteedAdAppLaunch(String appId, String urlMd5) {
        Map<String, String> m = new HashMap<>();
        m.put("app_id", appId);
        m.put("url", urlMd5);
        Log.report("allin_sdk_guaranteed_app_launch", m);
    }

    public static void reportGuaranteedAdApkDownloadClick(String appId, String urlMd5) {
        Map<String, String> m = new HashMap<>();
        m.put("app_id", appId);
        m.put("url", urlMd5);
        Log.report("allin_sdk_guaranteed_download_click", m);
    }
}
