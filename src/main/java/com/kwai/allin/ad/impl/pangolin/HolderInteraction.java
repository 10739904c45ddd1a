/*
 * Holds a loaded interstitial as a TTNativeExpressAd with its OnADListener; all its state lives in
 * the base Holder.
 */
package com.kwai.allin.ad.impl.pangolin;

import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.kwai.allin.ad.OnADListener;

/**
 * A loaded interstitial ad.
 */
public class HolderInteraction extends Holder<TTNativeExpressAd, OnADListener> {
    public HolderInteraction(String slotId, TTNativeExpressAd ad, OnADListener listener) {
        super(slotId, ad, listener);
    }
}
