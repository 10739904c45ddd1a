/*
 * Stand-in for the Pangolin (ByteDance / CSJ) ad network SDK, com.bytedance.sdk.openadsdk.
 * Only the members the project calls. Loads answer at once through the listeners with ads whose
 * views are plain Views; render, show and close run the callbacks. A slot id passed to
 * TTAdSdk.refuseSlotId makes every load for it fail.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class TTAdManager {
    public TTAdNative createAdNative(final Context context) {
        return new TTAdNative() {
            private boolean refused(AdSlot slot) {
                return TTAdSdk.REFUSED.contains(slot.getCodeId());
            }

            // Answers at once on the caller's thread, unlike the real SDK, which loads over the
            // network and calls back later; a refused slot gets code 40006, else exactly max(1,
            // adCount) ads come back, so adCount 0 still gives one.
            private void express(AdSlot slot, NativeExpressAdListener listener) {
                if (refused(slot)) {
                    listener.onError(40006, "refused slot " + slot.getCodeId());
                    return;
                }
                List<TTNativeExpressAd> ads = new ArrayList<>();
                for (int i = 0; i < Math.max(1, slot.getAdCount()); i++) {
                    ads.add(new TTNativeExpressAd(new View(context)));
                }
                listener.onNativeExpressAdLoad(ads);
            }

            @Override
            public void loadBannerExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
                express(adSlot, listener);
            }

            @Override
            public void loadInteractionExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
                express(adSlot, listener);
            }

            @Override
            public void loadNativeExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
                express(adSlot, listener);
            }

            @Override
            public void loadExpressDrawFeedAd(AdSlot adSlot, NativeExpressAdListener listener) {
                express(adSlot, listener);
            }

            @Override
            public void loadFullScreenVideoAd(AdSlot adSlot, FullScreenVideoAdListener listener) {
                if (refused(adSlot)) {
                    listener.onError(40006, "refused slot " + adSlot.getCodeId());
                    return;
                }
                listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd());
                listener.onFullScreenVideoCached();
            }

            @Override
            public void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener) {
                if (refused(adSlot)) {
                    listener.onError(40006, "refused slot " + adSlot.getCodeId());
                    return;
                }
                listener.onRewardVideoAdLoad(new TTRewardVideoAd());
                listener.onRewardVideoCached();
            }

            @Override
            public void loadSplashAd(AdSlot adSlot, SplashAdListener listener, int timeout) {
                if (refused(adSlot)) {
                    listener.onError(40006, "refused slot " + adSlot.getCodeId());
                    return;
                }
                listener.onSplashAdLoad(new TTSplashAd(new View(context)));
            }
        };
    }

    /**
     * A fixed string, not the real SDK's version.
     */
    public String getSDKVersion() {
        return "stub-1.0";
    }
}
