package com.kwai.allin.ad.impl.pangolin;

import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.kwai.allin.ad.OnADListener;
import com.kwai.allin.ad.Position;

/**
 * A loaded feed ad with the place it goes on screen.
 */
public class HolderFeed extends Holder<TTNativeExpressAd, OnADListener> {
    private final Position position;

    public HolderFeed(String slotId, TTNativeExpressAd ad, Position position, OnADListener listener) {
        super(slotId, ad, listener);
        this.position = position;
    }

    public Position getPosition() {
        return position;
    }
}
