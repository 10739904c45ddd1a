/*
 * Holds a loaded draw ad as a TTNativeExpressAd with its OnADListener, adding nothing to the base
 * Holder.
 */
package com.kwai.allin.ad.impl.pangolin;

import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.kwai.allin.ad.OnADListener;

/**
 * A loaded draw ad.
 */
public class HolderDraw extends Holder<TTNativeExpressAd, OnADListener> {
    public HolderDraw(String slotId, TTNativeExpressAd ad, OnADListener listener) {
        super(slotId, ad, listener);
    }
}
