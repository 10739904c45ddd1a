/*
 * Holds a loaded TTRewardVideoAd and its OnADRewardListener; the base Holder keeps the slot id,
 * caller and expiry.
 */
package com.kwai.allin.ad.impl.pangolin;

import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.kwai.allin.ad.OnADRewardListener;

/**
 * A loaded reward video ad.
 */
public class HolderRewardVideo extends Holder<TTRewardVideoAd, OnADRewardListener> {
    public HolderRewardVideo(String slotId, TTRewardVideoAd ad, OnADRewardListener listener) {
        super(slotId, ad, listener);
    }
}
