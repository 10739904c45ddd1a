/*
 * Process-wide singleton holding the splash logo flag; nothing here changes it, so
 * isSplashShowLogo returns true.
 */
package com.kwai.allin.ad.config;

/**
 * Exposure settings of the ads.
 */
public class ADExposeLimitManager {
    private static final ADExposeLimitManager INSTANCE = new ADExposeLimitManager();
    private boolean mSplashShowLogo = true;

    public static ADExposeLimitManager getInstance() {
        return INSTANCE;
    }

    public boolean isSplashShowLogo() {
        return mSplashShowLogo;
    }
}
