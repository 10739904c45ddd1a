/*
 * Tracks one splash request from the SDK's load callbacks through to its display over the main
 * activity. The public listener receives the load result, records the state and time, and reports
 * each outcome to the current caller listener with ad type 4. A splash that is shown on load is
 * removed from the Pangolin map. Otherwise it stays there until a later show call.
 */
package com.kwai.allin.ad.impl.pangolin;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.kwai.allin.ad.ADApi;
import com.kwai.allin.ad.ADCell;
import com.kwai.allin.ad.OnADListener;
import com.kwai.allin.ad.api.Pangolin;
import com.kwai.allin.ad.base.Log;

/**
 * A splash load. Load state: 0 loading, 1 loaded, -1 failed or timed out. Once loaded the splash
 * is shown at once unless the request was only a load; it covers the main activity until skipped
 * or over.
 */
public class HolderSplash {
    private static final String TAG = "Splash";
    private static final long CACHE_EXPIRE_MS = 30 * 60 * 1000;
    private final ADCell cell;
    private final Pangolin pangolin;
    private OnADListener cpListener;
    private TTSplashAd splashAd;
    /**
     * Written from the SDK callbacks; it stays 0 until one of them runs.
     */
    private int loadState = 0;
    private int timeOut;
    /**
     * Stays 0 until a load succeeds.
     */
    private long loadTime;

    public final TTAdNative.SplashAdListener listener = new TTAdNative.SplashAdListener() {
        @Override
        public void onError(int code, String message) {
            Log.d(TAG, "load error:" + code + "/" + message);
            loadState = -1;
            if (cpListener != null) {
                // Reported as code 101 with the SDK message; a timeout uses 107 and a success uses
                // 0.
                cpListener.onAdDidLoad(4, cell.callFrom, pangolin.getSDKChannel(), cell.slotId, 101, message, null);
            }
        }

        @Override
        public void onTimeout() {
            Log.d(TAG, "load timeout " + timeOut);
            loadState = -1;
            if (cpListener != null) {
                cpListener.onAdDidLoad(4, cell.callFrom, pangolin.getSDKChannel(), cell.slotId, 107, "timeout", null);
            }
        }

        @Override
        public void onSplashAdLoad(TTSplashAd ad) {
            splashAd = ad;
            loadState = 1;
            loadTime = System.currentTimeMillis();
            if (cpListener != null) {
                cpListener.onAdDidLoad(4, cell.callFrom, pangolin.getSDKChannel(), cell.slotId, 0, "success", null);
            }
            // Dropping the holder from the Pangolin map after showing keeps it from being shown a
            // second time; a load-only holder stays in the map for a later show.
            if (!cell.isJustLoad()) {
                show();
                pangolin.mHolderSplashHashMap.remove(cell.slotId);
            }
        }
    };

    public HolderSplash(ADCell cell, Pangolin pangolin) {
        this.cell = cell;
        this.pangolin = pangolin;
        // Starts as the cell's listener; updateCPListener lets a later caller take the remaining
        // callbacks.
        this.cpListener = cell.listener;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public int getLoadState() {
        return loadState;
    }

    public void updateCPListener(OnADListener listener) {
        this.cpListener = listener;
    }

    public boolean isCacheAdExp() {
        // While loadTime is still 0 the difference is the whole clock time, far above 1,800,000
        // ms, so an unloaded splash counts as expired.
        return System.currentTimeMillis() - loadTime > CACHE_EXPIRE_MS;
    }

    public void show() {
        final Activity activity = ADApi.getApi().getMainActivity();
        // Nothing is shown without a loaded ad and a main activity that is not finishing.
        if (splashAd == null || activity == null || activity.isFinishing()) {
            Log.d(TAG, "show fail " + splashAd + "/" + activity);
            return;
        }
        final View view = splashAd.getSplashView();
        // A view can have only one parent, so it is detached from any earlier parent before
        // addView.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        // Added to the decor view at full size, so it sits above the activity's content layout.
        decorView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        splashAd.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View v, int type) {
                if (cpListener != null) {
                    cpListener.onAdDidClick(4, cell.callFrom, pangolin.getSDKChannel(), cell.slotId);
                }
            }

            @Override
            public void onAdShow(View v, int type) {
                if (cpListener != null) {
                    cpListener.onAdDidShow(4, cell.callFrom, pangolin.getSDKChannel(), cell.slotId);
                }
            }

            @Override
            public void onAdSkip() {
                close();
            }

            @Override
            public void onAdTimeOver() {
                close();
            }

            // Skip and time-over both end here: the view is taken off the decor view and the
            // caller is told of the close.
            private void close() {
                decorView.removeView(view);
                if (cpListener != null) {
                    cpListener.onAdDidClose(4, cell.callFrom, pangolin.getSDKChannel(), cell.slotId);
                }
            }
        });
    }
}
