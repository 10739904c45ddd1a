/*
 * Plain bean holding the video and promoted-app fields of a guaranteed reward ad; every field
 * starts null and is filled by its setter.
 */
package com.kwai.allin.ad.guaranteed.impl;

import java.io.Serializable;

/**
 * What the guaranteed reward video shows: the local video (or its ad URL) and the promoted app.
 */
public class RewardVideoInfo implements Serializable {
    /**
     * Serializable, so the whole object can be handed to
     * GuaranteedVideoRewardActivity.startActivity; the fixed id keeps a serialized copy readable
     * by another build as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
    private String appId;
    /**
     * GuaranteedAD.show starts nothing unless this names an existing file.
     */
    private String videoPath;
    /**
     * Kept alongside the local path; only the path is checked before showing.
     */
    private String videoADUrl;
    private String apkName;
    private String apkDesc;
    private String apkIconPath;
    private String apkDownloadUrl;
    private String apkMd5;
    private String apkPackageName;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getVideoADUrl() {
        return videoADUrl;
    }

    public void setVideoADUrl(String videoADUrl) {
        this.videoADUrl = videoADUrl;
    }

    public String getApkName() {
        return apkName;
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }

    public String getApkDesc() {
        return apkDesc;
    }

    public void setApkDesc(String apkDesc) {
        this.apkDesc = apkDesc;
    }

    public String getApkIconPath() {
        return apkIconPath;
    }

    public void setApkIconPath(String apkIconPath) {
        this.apkIconPath = apkIconPath;
    }

    public String getApkDownloadUrl() {
        return apkDownloadUrl;
    }

    public void setApkDownloadUrl(String apkDownloadUrl) {
        this.apkDownloadUrl = apkDownloadUrl;
    }

    public String getApkMd5() {
        return apkMd5;
    }

    public void setApkMd5(String apkMd5) {
        this.apkMd5 = apkMd5;
    }

    public String getApkPackageName() {
        return apkPackageName;
    }

    public void setApkPackageName(String apkPackageName) {
        this.apkPackageName = apkPackageName;
    }
}
