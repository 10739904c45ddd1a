/*
 * Pairs a loaded full-screen video ad with its slot id and video listener, handing all three
 * straight to the Holder constructor.
 */
package com.kwai.allin.ad.impl.pangolin;

import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.kwai.allin.ad.OnADVideoListener;

/**
 * A loaded full-screen video ad.
 */
public class HolderVideo extends Holder<TTFullScreenVideoAd, OnADVideoListener> {
    public HolderVideo(String slotId, TTFullScreenVideoAd ad, OnADVideoListener listener) {
        super(slotId, ad, listener);
    }
}
