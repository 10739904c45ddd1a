/*
 * Contract that each ad channel implements, so callers can drive every SDK the same way. Start-up
 * runs through onAppCreate, initParam and initWithActivity. Then, per slot id, a load call takes a
 * caller code and a listener, and a show call with a boolean result takes an activity. It also
 * checks slot ids against an ad type, turns the channel's error codes into a code and message
 * pair, tells whether a slot has a cached ad, and hears of network reconnects.
 */
package com.kwai.allin.ad.base;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import com.kwai.allin.ad.ADCell;
import com.kwai.allin.ad.OnADListener;
import com.kwai.allin.ad.OnADRewardListener;
import com.kwai.allin.ad.OnADVideoListener;
import com.kwai.allin.ad.Param;

import java.util.Map;

/**
 * One ad channel. Types: 0 banner, 1 interstitial, 2 full-screen video, 3 reward video, 4 splash,
 * 5 feed, 6 draw.
 */
public interface IAD {
    void onAppCreate(Context application);

    void initParam(Param p);

    void initWithActivity(Activity activity);

    String getSDKVersion();

    boolean isInit();

    void loadBanner(int callFrom, String slotId, Map<String, Object> map, OnADListener listener);

    boolean showBannerAd(String slotId, Activity activity);

    void loadInterstitial(int callFrom, String slotId, Map<String, Object> params, OnADListener listener);

    boolean showInterstitialAd(String slotId, Activity activity);

    void loadVideo(int callFrom, String slotId, Map<String, Object> map, OnADVideoListener listener);

    boolean showVideoAd(String slotId, Activity activity);

    void loadRewardVideo(int callFrom, String slotId, Map<String, Object> map, OnADRewardListener listener);

    boolean showRewardVideoAd(String slotId, Activity activity);

    boolean loadAd(String slotId, int type, ADCell cell);

    boolean checkSlotIdIllegal(String slotId, int type);

    Pair<Integer, String> convertSDKErrorCode(int code, String message);

    boolean hasCacheSuccess(String slotId, int adType);

    String getSDKChannel();

    void onNetworkConnect();
}
