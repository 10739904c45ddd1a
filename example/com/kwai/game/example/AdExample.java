/*
 * Sets up an ad channel with an app id, a 600 by 90 banner slot and a reward-video slot, starts it
 * on the activity, then asks it for each ad. Each load passes an ADCell whose listener adds every
 * callback to one shared StringBuilder and keeps the handler it gets in a one-element array. The
 * code after loadAd can show an ad only if onAdLoad already ran by then. The collected log is
 * returned as a string.
 */
package com.kwai.game.example;

import android.app.Activity;

import com.kwai.allin.ad.ADCell;
import com.kwai.allin.ad.ADHandler;
import com.kwai.allin.ad.OnADRewardListener;
import com.kwai.allin.ad.Param;
import com.kwai.allin.ad.api.Pangolin;

/**
 * A game's ad calls on the Pangolin channel: init, then load and show a banner and a reward video.
 */
public class AdExample {

    public static String run(Activity activity) {
        final StringBuilder out = new StringBuilder();
        Param param = new Param();
        param.appId = "example-app";
        param.bannerId = "example-banner";
        param.bannerWidth = 600;
        param.bannerHeight = 90;
        param.rewardVideoId = "example-reward";
        Pangolin pangolin = new Pangolin();
        // The parameters are handed over before initWithActivity; isInit is logged straight after,
        // so a false there shows the start did not take.
        pangolin.initParam(param);
        pangolin.initWithActivity(activity);
        out.append("isInit: ").append(pangolin.isInit()).append('\n');

        // A one-element array lets the anonymous listener write a result the enclosing method can
        // read; it stays null while onAdLoad has not fired.
        final ADHandler[] banner = new ADHandler[1];
        // The same slot type, 0 here and 3 for the reward video, is given both to loadAd and to
        // the ADCell.
        pangolin.loadAd("example-banner", 0, new ADCell("example-banner", 0, 1, null, new OnADRewardListener() {
            @Override
            public void onAdLoad(String seq, String mode, int type, String adSource, ADHandler handler) {
                out.append("banner onAdLoad: ").append(mode).append('\n');
                banner[0] = handler;
            }

            @Override
            public void onAdShow(String seq, String adSource) {
                out.append("banner onAdShow: ").append(adSource).append('\n');
            }

            @Override
            public void onAdClose(String seq, String adSource) {
                out.append("banner onAdClose\n");
            }
        }));
        // When the load failed or has not called back yet there is no handler, and the banner is
        // neither shown nor dismissed.
        if (banner[0] != null) {
            banner[0].show(activity);
            // Dismissed right after show, so the banner is removed again within this call.
            banner[0].dismiss();
        }

        final ADHandler[] reward = new ADHandler[1];
        pangolin.loadAd("example-reward", 3, new ADCell("example-reward", 3, 1, null, new OnADRewardListener() {
            @Override
            public void onAdLoad(String seq, String mode, int type, String adSource, ADHandler handler) {
                out.append("reward onAdLoad: ").append(mode).append('\n');
                reward[0] = handler;
            }

            @Override
            public void onAdShow(String seq, String adSource) {
                out.append("reward onAdShow\n");
            }

            @Override
            public void onAdReward(String seq, String adSource, int type, String extra) {
                out.append("reward onAdReward: ").append(type).append(' ').append(extra).append('\n');
            }

            @Override
            public void onAdCompletion(String seq, int total, String adSource) {
                out.append("reward onAdCompletion: ").append(total).append('\n');
            }

            @Override
            public void onAdClose(String seq, String adSource) {
                out.append("reward onAdClose");
            }
        }));
        if (reward[0] != null) {
            reward[0].show(activity);
        }
        // Callbacks that arrive after this return still append to out but are missing from the
        // returned string.
        return out.toString();
    }
}
