/*
 * Plain holder of one channel's configuration: an app id and a slot id per ad format, plus width
 * and height for banner, interact and feed. All fields are public with matching getters and no
 * checks.
 */
package com.kwai.allin.ad;

/**
 * Channel configuration: app id, default slot ids and sizes.
 */
public class Param {
    /**
     * Unset strings stay null and unset sizes stay 0; the getters return them unchanged.
     */
    public String appId;
    public String bannerId;
    public int bannerWidth;
    public int bannerHeight;
    public String interactId;
    public int interactWidth;
    public int interactHeight;
    public String videoId;
    public String rewardVideoId;
    public String feedId;
    public int feedWidth;
    public int feedHeight;
    public String drawId;
    /**
     * The only field with a non-zero default: one draw ad per request unless changed.
     */
    public int requestDrawNum = 1;

    public String getAppId() {
        return appId;
    }

    public String getBannerId() {
        return bannerId;
    }

    public int getBannerWidth() {
        return bannerWidth;
    }

    public int getBannerHeight() {
        return bannerHeight;
    }

    public String getInteractId() {
        return interactId;
    }

    public int getInteractWidth() {
        return interactWidth;
    }

    public int getInteractHeight() {
        return interactHeight;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getRewardVideoId() {
        return rewardVideoId;
    }

    public String getFeedId() {
        return feedId;
    }

    public int getFeedWidth() {
        return feedWidth;
    }

    public int getFeedHeight() {
        return feedHeight;
    }

    public String getDrawId() {
        return drawId;
    }

    public int getRequestDrawNum() {
        return requestDrawNum;
    }
}
