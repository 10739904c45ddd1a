package com.kwai.allin.ad.guaranteed.impl;

/**
 * Progress of an apk download, in percent.
 */
public interface GameApkDownloadListener {
    void onProgress(int progress);

    void onFinish();

    void onError();
}
