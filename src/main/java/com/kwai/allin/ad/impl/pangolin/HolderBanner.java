/*
 * Banner holder that adds a fixed screen Position; the express ad itself is stored in the base
 * Holder.
 */
package com.kwai.allin.ad.impl.pangolin;

import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.kwai.allin.ad.OnADListener;
import com.kwai.allin.ad.Position;

/**
 * A loaded banner ad with the place it goes on screen.
 */
public class HolderBanner extends Holder<TTNativeExpressAd, OnADListener> {
    private final Position position;

    public HolderBanner(String slotId, TTNativeExpressAd ad, Position position, OnADListener listener) {
        super(slotId, ad, listener);
        this.position = position;
    }

    public Position getPosition() {
        return position;
    }

    /**
     * Returns the same object as getTemp, already typed as TTNativeExpressAd.
     */
    public TTNativeExpressAd getTempBanner() {
        return getTemp();
    }
}
