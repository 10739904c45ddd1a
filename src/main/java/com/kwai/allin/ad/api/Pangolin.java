/*
 * Adapts the TTAdSdk ad library to the IAD interface, loading and showing banner, interstitial,
 * full-screen video, reward video, splash, feed and draw ads. initParam supplies the app id and
 * LifeUtil supplies the context; once both are present, initChannel creates the TTAdNative client.
 * loadAd then sends each request by type to a loader. The loader checks a per-slot holder map,
 * gates repeat loads through ADLoadStrategy, asks the SDK, stores a holder and passes an ADHandler
 * to the caller's listener. That handler's showImpl calls the matching show method, which reads
 * the holder, forwards SDK callbacks to the stored listener and renders the ad.
 */
package com.kwai.allin.ad.api;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.kwai.allin.ad.ADApi;
import com.kwai.allin.ad.ADCell;
import com.kwai.allin.ad.ADCode;
import com.kwai.allin.ad.ADHandler;
import com.kwai.allin.ad.LifeUtil;
import com.kwai.allin.ad.OnADListener;
import com.kwai.allin.ad.OnADRewardListener;
import com.kwai.allin.ad.OnADVideoListener;
import com.kwai.allin.ad.Param;
import com.kwai.allin.ad.Position;
import com.kwai.allin.ad.Statistics;
import com.kwai.allin.ad.activity.DrawAdDialog;
import com.kwai.allin.ad.base.AppUtil;
import com.kwai.allin.ad.base.IAD;
import com.kwai.allin.ad.base.Log;
import com.kwai.allin.ad.base.ViewUtil;
import com.kwai.allin.ad.config.ADExposeLimitManager;
import com.kwai.allin.ad.impl.pangolin.HolderBanner;
import com.kwai.allin.ad.impl.pangolin.HolderDraw;
import com.kwai.allin.ad.impl.pangolin.HolderFeed;
import com.kwai.allin.ad.impl.pangolin.HolderInteraction;
import com.kwai.allin.ad.impl.pangolin.HolderRewardVideo;
import com.kwai.allin.ad.impl.pangolin.HolderSplash;
import com.kwai.allin.ad.impl.pangolin.HolderVideo;
import com.kwai.allin.ad.loadstrategy.ADLoadStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Pangolin implements IAD {

    /**
     * Channel name used as the log tag, as the channel argument in listener and Statistics calls,
     * and as the value of getSDKChannel.
     */
    private final static String CHANNEL = "bytedance";

    /**
     * Set by initParam; the loaders read default slot ids, sizes and the draw request count from
     * it.
     */
    private Param mParam;
    /**
     * Created once by initChannel; whether it is null is what unInit and the repeat-init guard
     * test, and every SDK load request is made through it.
     */
    private TTAdNative mTTAdNative;
    /**
     * Time in milliseconds of the last storage-permission request; it starts at 0, so the first
     * request is never held back by the one-second spacing in requestWritePermission.
     */
    private long requestPermissionTimeTemp;

    /**
     * Loaded-ad holders keyed by slot id, one entry per slot for each ad type; a new load result
     * for a slot replaces the previous entry, and a loader that finds an entry answers from it
     * instead of requesting again.
     */
    private HashMap<String, HolderBanner> mBannerMap = new HashMap<>();
    private HashMap<String, HolderInteraction> mInteractionMap = new HashMap<>();
    private HashMap<String, HolderRewardVideo> mRewardMap = new HashMap<>();
    private HashMap<String, HolderVideo> mVideoMap = new HashMap<>();
    /**
     * Splash holders are put here when a load starts, not when it ends, so loadSplash and
     * hasCacheSuccessSplash read the holder's load state before using it.
     */
    public HashMap<String, HolderSplash> mHolderSplashHashMap = new HashMap<>();
    public HashMap<String, HolderFeed> mFeedMap = new HashMap<>();
    public HashMap<String, HolderDraw> mDrawMap = new HashMap<>();

    /**
     * Copied from Param by initParam; initChannel does nothing while it is empty.
     */
    private String mAppId;

    /**
     * Records the application context in LifeUtil and tries to start the SDK; if initParam has not
     * yet supplied an app id the attempt returns at once, and initParam starts the SDK later with
     * the context saved here.
     */
    @Override
    public void onAppCreate(Context application) {
        LifeUtil.getInstance().init(application);
        initChannel(application, "");
    }

    /**
     * Stores the Param and its app id, then starts the SDK if LifeUtil already holds a context.
     * With onAppCreate and initWithActivity, this means the SDK starts on whichever call comes
     * last with both an app id and a context. A null Param returns early, leaving mParam null and
     * isInit false.
     */
    @Override
    public void initParam(Param p) {
        this.mParam = p;
        if (null == this.mParam) {
            Log.i(CHANNEL, "params is null");
            return;
        }
        this.mAppId = this.mParam.getAppId();
        if (LifeUtil.getInstance().getAppContext() != null) {
            // The context comes from LifeUtil, set by onAppCreate or initWithActivity; without it
            // the SDK waits for one of those calls.
            initChannel(LifeUtil.getInstance().getAppContext(), "");
        }
    }

    /**
     * Same as onAppCreate, but the context saved in LifeUtil and passed to the SDK is the
     * activity.
     */
    @Override
    public void initWithActivity(Activity activity) {
        LifeUtil.getInstance().init(activity);
        initChannel(activity, "");
    }


    /**
     * Builds the SDK config and the TTAdNative client at most once. Both early returns leave
     * mTTAdNative null, so a later call can still succeed. An empty appName is replaced by the
     * app's label, and if that is empty too, by the application class name from ApplicationInfo;
     * every caller in this class passes "".
     */
    private void initChannel(Context context, String appName) {
        if (null != mTTAdNative) {
            Log.e(CHANNEL, "init repeat");
            return;
        }
        if (TextUtils.isEmpty(mAppId)) {
            return;
        }
        if (TextUtils.isEmpty(appName)) {
            appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            if (TextUtils.isEmpty(appName)) {
                appName = context.getApplicationContext().getApplicationInfo().className;
            }
        }

        TTAdConfig.Builder builder = new TTAdConfig.Builder();
        // Texture-view use and debug mode come from the ADApi settings; the custom controller lets
        // the SDK ask whether it may write external storage, answered by requestWritePermission
        // each time it asks.
        builder.appId(mAppId).appName(appName).titleBarTheme(1).allowShowNotify(true)
                .useTextureView(ADApi.getApi().isUseTextureView()).allowShowPageWhenScreenLock(false).debug(ADApi.getApi().getDebug())
                .directDownloadNetworkType(4, 1, 5, 3, 2)
                .customController(new TTCustomController() {
                    @Override
                    public boolean isCanUseWriteExternal() {
                        return requestWritePermission();
                    }
                })
                .supportMultiProcess(false);

        //初始化
        TTAdSdk.init(context, builder.build());

        // Setting this field is what marks the channel as initialised for unInit and for the
        // repeat-init guard above.
        mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);

        Log.d(CHANNEL, "init finish");
    }

    /**
     * Answers the SDK's write-storage question. Below Android M it returns true, as runtime
     * permissions do not exist there. From M on, it returns false without a live main activity,
     * otherwise the current grant state. When the permission is missing and the system says a
     * rationale should be shown, it also asks for it, with request code 1, at most once per 1000
     * ms. Example: queries at 5000 and 5400 ms request only at 5000; one at 6100 requests again.
     */
    private boolean requestWritePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity mainActivity = ADApi.getApi().getMainActivity();
            if (null != mainActivity && !mainActivity.isFinishing()) {
                boolean hasPermission = mainActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                boolean shouldRequest = mainActivity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                Log.d(CHANNEL, "requestWritePermission: hasPermission: " + hasPermission + " shouldRequest: " + shouldRequest);

                if (!hasPermission && shouldRequest) {
                    if (System.currentTimeMillis() - requestPermissionTimeTemp > 1000) {
                        mainActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        requestPermissionTimeTemp = System.currentTimeMillis();
                        Log.d(CHANNEL, "requestWritePermission: request permission......");
                    }
                }
                // The value is read before any request made just above, so the user's answer only
                // shows in a later query.
                return hasPermission;
            } else {
                Log.d(CHANNEL, "requestWritePermission: " + mainActivity);
            }
            return false;
        }
        return true;
    }


    @Override
    public String getSDKVersion() {
        return TTAdSdk.getAdManager().getSDKVersion();
    }


    /**
     * True once a Param with a non-empty app id is stored, even if the SDK client has not been
     * created yet; the loaders test unInit instead, which looks at the client.
     */
    @Override
    public boolean isInit() {
        return null != mParam && !TextUtils.isEmpty(mAppId);
    }


    /**
     * Loads a banner (type 0) and hands the caller an ADHandler through onAdDidLoad. Order:
     * resolve the slot (falling back to Param's banner id, code 102 if none), fix position and
     * size, answer from a cached holder, reply 101 if the SDK is not initialised, reply 106 if
     * ADLoadStrategy refuses, then request an express banner. A "position" entry in the map must
     * be a Position.
     */
    @Override
    public synchronized void loadBanner(final int callFrom, String slotId, Map<String, Object> map, final OnADListener _listener) {
        // Each Statistics call takes the listener's seq, position, start time and scene,
        // substituting "" or 0 when there is no listener; the other loaders except loadSplash
        // repeat this pattern.
        Statistics.reportLoadStartFromGameToAllin(CHANNEL, slotId, 0, callFrom, null == _listener ? "" : _listener.getSeq(), null == _listener ? "" : _listener.getPosition(), null == _listener ? 0 : _listener.getStartTimestamp(), null == _listener ? "" : _listener.getScene());
        Position p = null;
        if (map != null && map.containsKey("position")) {
            p = (Position) map.get("position");
        }
        //slot
        String mSlotId;
        if (TextUtils.isEmpty(slotId)) {
            mSlotId = mParam.getBannerId();
        } else {
            mSlotId = slotId;
        }
        if (TextUtils.isEmpty(mSlotId)) {
            /*发送广告请求错误信息*/
            if (_listener != null) {
                _listener.onAdDidLoad(0, callFrom, CHANNEL, mSlotId, 102, ADCode.code2msg(102), null);
            }
            return;
        }

        final Position finalPosition;
        // Without a caller position, the one registered in ADApi for type 0 is used, then a fresh
        // default Position.
        if (null == p) {
            p = ADApi.getApi().getPositionMap().get(0);
            if (null == p) {
                p = new Position();
            }
        }
        finalPosition = p;
        // If either expected dimension is 0, both are taken from Param: a position with width 320
        // and height 0 ends up with Param's banner width and height, so the lone 320 is lost. A
        // Position taken from ADApi's map is the same object, so this also changes the stored one.
        if (finalPosition.getExpertWidth() == 0 || finalPosition.getExpertHeight() == 0) {
            finalPosition.setExpertWidth(mParam.getBannerWidth());
            finalPosition.setExpertHeight(mParam.getBannerHeight());
        }

        final String finalSlotId = mSlotId;
        // Built before the cache check so that a cache hit and a fresh load hand back the same
        // kind of handler. It keeps its own holder reference, taken when shown, for hide and
        // dismiss; before showImpl runs, isHidden reports true and setHidden and dismiss do
        // nothing.
        final ADHandler handler = new ADHandler(finalSlotId, CHANNEL, callFrom, 0, null == _listener ? "" : _listener.getSeq()) {

            private HolderBanner holderBanner;

            @Override
            public void showImpl(Activity activity, Map<String, String> params) {
                // The map is read at show time, so the handler shows whatever holder the slot has
                // then, which may come from a later load than the one that created this handler.
                holderBanner = mBannerMap.get(mSlotId);
                // The boolean from showBannerAd is dropped, so the handler does not learn whether
                // a banner was there.
                showBannerAd(mSlotId, activity);
            }

            @Override
            public boolean isHidden() {
                boolean hidden = true;
                if (null != holderBanner && null != holderBanner.getTempBanner()) {
                    hidden = holderBanner.getTempBanner().getExpressAdView().getVisibility() == View.GONE;
                }
                return hidden;
            }

            @Override
            public void setHidden(boolean hidden) {
                if (null != holderBanner) {
                    holderBanner.getTempBanner().getExpressAdView().setVisibility(hidden ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void dismiss() {
                if (null != holderBanner) {
                    Log.d("Banner", "dismiss banner ad  " + holderBanner.getSlotId());
                    if (_listener != null) {
                        _listener.onAdDidClose(0, callFrom, CHANNEL, holderBanner.getSlotId());
                    }
                    holderBanner.getTempBanner().destroy();

                    View view = holderBanner.getTempBanner().getExpressAdView();
                    if (null != view.getParent()) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    holderBanner = null;
                }

            }
        };


        // A slot with a stored holder is answered at once with "has cache" and no SDK request.
        // When callFrom is 3 the holder keeps its earlier listener; otherwise updateListener gets
        // this call's callFrom and listener, so show callbacks go to the latest caller.
        final HolderBanner cached = mBannerMap.get(mSlotId);
        if (null != cached) {
            if (callFrom != 3) {
                cached.updateListener(callFrom, _listener);
            }
            if (_listener != null) {
                _listener.onAdDidLoad(0, callFrom, CHANNEL, cached.getSlotId(), 0, "has cache", handler);
            }
            // The true argument marks this result as served from cache; the fresh-load path passes
            // false.
            Statistics.reportResultFromAllinToGame(CHANNEL, mSlotId, 0, callFrom, true, null == _listener ? "" : _listener.getSeq(), null == _listener ? "" : _listener.getPosition(), null == _listener ? 0 : _listener.getStartTimestamp(), null == _listener ? "" : _listener.getScene());
            return;
        }

        // The not-init reply here still carries the handler, while the other loaders pass null in
        // this case.
        if (unInit()) {
            if (_listener != null) {
                _listener.onAdDidLoad(0, callFrom, CHANNEL, mSlotId, 101, "not init", handler);
            }
            return;
        }

        //check load
        if (!ADLoadStrategy.getInstance().canLoadAD(this, callFrom, mSlotId, 0)) {
            Log.d(CHANNEL, "reward is loading");
            if (_listener != null) {
                _listener.onAdDidLoad(0, callFrom, CHANNEL, mSlotId, 106, " please not repeat load", null);
            }
            return;
        }

        // The "allin_sdk_ad_load_start" report carries product, slot, type, source and seq; each
        // loader except loadSplash builds the same keys.
        Map<String, String> m = new HashMap();
        m.put("ad_product", getSDKChannel());
        m.put("ad_slot", mSlotId);
        m.put("ad_type", 0 + "");
        m.put("ad_source", callFrom + "");
        m.put("seq", null == _listener ? "" : _listener.getSeq());
        Log.report("allin_sdk_ad_load_start", m);
        Statistics.reportLoadStartFromAllinToChannel(CHANNEL, mSlotId, 0, callFrom, null == _listener ? "" : _listener.getSeq(), null == _listener ? "" : _listener.getPosition(), null == _listener ? 0 : _listener.getStartTimestamp(), null == _listener ? "" : _listener.getScene());
        ADLoadStrategy.getInstance().addLoadingSlotId(this, mSlotId, 0);

        //real work
        AdSlot.Builder builder = new AdSlot.Builder().setCodeId(finalSlotId).setSupportDeepLink(true);
        // The request size comes from Param's banner fields, not from finalPosition, whose size
        // only feeds the holder and whose placement is applied in addBannerView.
        builder.setExpressViewAcceptedSize(mParam.bannerWidth, mParam.bannerHeight);
        builder.setImageAcceptedSize(mParam.bannerWidth, mParam.bannerHeight);
        AdSlot adSlot = builder.build();


        // A new anonymous listener is created per request, so its flag and captured values belong
        // to this load alone.
        mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            // Guards the success report so that if onNativeExpressAdLoad fires more than once for
            // this request, the caller and Statistics hear success only the first time; the holder
            // in the map is still replaced each time.
            boolean isCallLoadSuccess = false;

            @Override
            public void onError(int code, String message) {
                Log.i(CHANNEL, "banner load error:" + code + "/" + message);
                if (_listener != null) {
                    _listener.onAdDidLoad(0, callFrom, CHANNEL, finalSlotId, 101, message, null);
                }
                // A failed load also drops any holder already stored for the slot and clears the
                // loading mark, so the next call requests afresh.
                mBannerMap.remove(finalSlotId);
                ADLoadStrategy.getInstance().removeLoadingSlotId(Pangolin.this, finalSlotId, 0);
                Statistics.reportFailureFromChannelToAllin(CHANNEL, finalSlotId, 0, callFrom, null == _listener ? "" : _listener.getSeq(), null == _listener ? "" : _listener.getPosition(), null == _listener ? 0 : _listener.getStartTimestamp(), null == _listener ? "" : _listener.getScene());
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                Log.i(CHANNEL, "banner load finish:" + ads);
                // Cleared before the empty-list check, so an empty result also frees the slot;
                // that case replies 101 "load null", stores nothing and makes no failure
                // Statistics report.
                ADLoadStrategy.getInstance().removeLoadingSlotId(Pangolin.this, finalSlotId, 0);
                if (ads == null || ads.size() <= 0) {
                    /*发送广告请求错误信息（错误码和错误消息）*/
                    if (_listener != null) {
                        _listener.onAdDidLoad(0, callFrom, CHANNEL, finalSlotId, 101, "load null", null);
                    }
                    return;
                }
                // Only the first ad in the list is used.
                TTNativeExpressAd expressAd = ads.get(0);
                HolderBanner holder = new HolderBanner(finalSlotId, expressAd, finalPosition, _listener);
                holder.setCallFrom(callFrom);
                holder.setLoadSuccess(true);
                mBannerMap.put(finalSlotId, holder);
                if (!isCallLoadSuccess) {
                    isCallLoadSuccess = true;
                    if (_listener != null) {
                        _listener.onAdDidLoad(0, callFrom, CHANNEL, finalSlotId, 0, "success", handler);
                    }
                    Statistics.reportResultFromChannelToAllin(CHANNEL, finalSlotId, 0, callFrom, null == _listener ? "" : _listener.getSeq(), null == _listener ? "" : _listener.getPosition(), null == _listener ? 0 : _listener.getStartTimestamp(), null == _listener ? "" : _listener.getScene());
                    Statistics.reportResultFromAllinToGame(CHANNEL, finalSlotId, 0, callFrom, false, null == _listener ? "" : _listener.getSeq(), null == _listener ? "" : _listener.getPosition(), null == _listener ? 0 : _listener.getStartTimestamp(), null == _listener ? "" : _listener.getScene());
                }
            }
        });
    }

    /**
     * True until initChannel has created the SDK client.
     */
    private boolean unInit() {
        return null == mTTAdNative;
    }


    /**
     * Shows a loaded banner, returning false unless the holder has an ad and its load-success
     * flag. It forwards SDK interaction callbacks to the holder's listener, sets a 30 000 ms slide
     * interval and a dislike callback, then calls render. The view is attached only in
     * onRenderSuccess, so true means rendering began, not that the banner is visible. The holder
     * stays in mBannerMap.
     */
    @Override
    public boolean showBannerAd(String slotId, final Activity activity) {
        final HolderBanner holder = mBannerMap.get(slotId);
        if (holder == null || holder.getTempBanner() == null || !holder.isLoadSuccess()) {
            Log.i(CHANNEL, "banner show fail is null");
            return false;
        }
        TTNativeExpressAd ad = holder.getTempBanner();
        final int callFrom = holder.getCallFrom();

        final View view = ad.getExpressAdView();
        final OnADListener listener = holder.getOnADListener();
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int i) {
                Log.d("Banner", "ad click");
                /*发送广告点击信息*/
                if (listener != null) {
                    listener.onAdDidClick(0, callFrom, CHANNEL, slotId);
                }
            }

            @Override
            public void onAdShow(View view, int i) {
                Log.d("Banner", "ad show");
                /*发送广告曝光信息*/
                if (listener != null) {
                    listener.onAdDidShow(0, callFrom, CHANNEL, slotId);
                }
            }

            @Override
            public void onRenderFail(View view, String s, int i) {
                Log.d("Banner", "onRenderFail:" + s + "/" + i);
                /*发送广告关闭信息*/
                if (listener != null) {
                    listener.onAdDidClose(0, callFrom, CHANNEL, slotId);
                }

            }

            @Override
            public void onRenderSuccess(View view, float v, float v1) {
                Log.d("Banner", "onRenderSuccess:" + v + "/" + v1);
                // Placement happens only after the SDK reports a rendered size, which
                // addBannerView uses when measuring.
                addBannerView(activity, holder, view);
            }
        });
        ad.setSlideIntervalTime(30 * 1000);
        // Choosing a dislike reason closes the banner: the listener hears a close, the ad is
        // destroyed, the view is detached and the slot's holder removed, so the next load requests
        // afresh. Cancel and refuse change nothing.
        ad.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onSelected(int i, String value) {
                Log.d("Banner", "ad disLike " + value);
                /*发送广告被关闭 & 移除广告视图*/
                if (listener != null) {
                    listener.onAdDidClose(0, callFrom, CHANNEL, slotId);
                }
                // The holder is read again rather than taken from the captured one, so this
                // destroys whatever ad the slot holds at that moment.
                HolderBanner cached = mBannerMap.get(slotId);
                if (cached != null && cached.getTempBanner() != null) {
                    cached.getTempBanner().destroy();
                }
                // The parent is read now: render attached the view after this callback was set.
                final ViewGroup vg = (ViewGroup) view.getParent();
                if (vg != null) {
                    vg.removeView(view);
                }
                mBannerMap.remove(slotId);
            }

            @Override
            public void onCancel() {
                Log.d("Banner", "ad disLike cancel");
            }

            @Override
            public void onRefuse() {
            }
        });
        // Rendering is started last, after both callbacks are in place, so none of the render
        // results can be missed.
        ad.render();
        return true;
    }

    /**
     * Adds the rendered banner to the activity's decor view. With isNeedFit it scales to the
     * shorter window side: a 1080x1920 decor view with 20 px side margins gives wi = 1080 - 40 =
     * 1040; a view measured at 600x90 then gets 1040 x 1040*90/600 = 1040 x 156. A measured width
     * above wi keeps WRAP_CONTENT. Without isNeedFit, the Position's own params are used when
     * present.
     */
    private void addBannerView(Activity activity, HolderBanner holder, View view) {
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        Log.d("banner", "" + view.equals(holder.getTempBanner().getExpressAdView()));
        if (holder.getPosition().isNeedFit()) {
            fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            fl.gravity = holder.getPosition().gravity;
            // Measured with UNSPECIFIED on both axes, so the sizes are the view's preferred size,
            // not bounded by the window.
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int wi = activity.getWindow().getDecorView().getWidth();
            int hi = activity.getWindow().getDecorView().getHeight();
            // Taking the smaller side keeps the banner width the same in portrait and landscape.
            if (wi > hi) {
                wi = hi;
            }
            if (holder.getPosition().getMarginLeft() != 0 || holder.getPosition().getMarginRight() != 0) {
                wi = wi - holder.getPosition().getMarginRight() - holder.getPosition().getMarginLeft();
                // Narrowing by the margins also ORs LEFT into the gravity taken from the Position.
                fl.gravity |= Gravity.LEFT;
            }
            if (view.getMeasuredWidth() > 0 && view.getMeasuredHeight() > 0) {
                if (view.getMeasuredWidth() <= wi) {
                    fl.width = wi;
                    fl.height = wi * view.getMeasuredHeight() / view.getMeasuredWidth();
                }
            } else {
                // With no measured size the banner still gets a 600:90 shape: wi = 1040 gives 1040
                // x 156.
                fl.width = wi;
                fl.height = wi * 90 / 600;
            }
        } else if (holder.getPosition().getParams() != null) {
            fl = holder.getPosition().getParams();
        }
        // Position margins are applied in every branch, including onto the params object returned
        // by the Position.
        fl.setMargins(holder.getPosition().getMarginLeft(), holder.getPosition().getMarginTop(), holder.getPosition().getMarginRight(), holder.getPosition().getMarginBottom());
        // The decor view is the window's root, so the banner is laid over the activity's content
        // rather than placed inside its layout.
        ViewGroup vg = (ViewGroup) activity.getWindow().getDecorView();
        vg.addView(view, fl);
    }

    /**
     * Calls through this signature do nothing; loadAd sends type 1 to the ADCell overload below.
     */
    @Override
    public synchronized void loadInterstitial(int callFrom, String slotId, Map<String, Object> params, OnADListener _listener) {
    }

    /**
     * Loads an interstitial (type 1). Order matches loadBanner: slot fallback to Param's interact
     * id, cache hit, not-init, repeat-load check, then one express interstitial request. Optional
     * "expectWidth" and "expectHeight" params must be Integers.
     */
    public synchronized void loadInterstitial(ADCell cell) {
        int callFrom = cell.callFrom;
        String slotId = cell.slotId;
        Map<String, Object> params = cell.params;
        OnADRewardListener _listener = (OnADRewardListener) cell.listener;
        Statistics.reportLoadStartFromGameToAllin(CHANNEL, slotId, 1, callFrom, null == _listener ? "" : _listener.getSeq(), null == _listener ? "" : _listener.getPosition(), null == _listener ? 0 : _listener.getStartTimestamp(), null == _listener ? "" : _listener.getScene());
        int expectWidth = 0;
        int expectHeight = 0;

        if (params != null && params.containsKey("expectWidth")) {
            expectWidth = (Integer) params.get("expectWidth");
        }
        if (params != null && params.containsKey("expectHeight")) {
            expectHeight = (Integer) params.get("expectHeight");
        }

        String mSlotId;
        if (TextUtils.isEmpty(slotId)) {
            mSlotId = mParam.getInteractId();
        } else {
            mSlotId = slotId;
        }
        if (TextUtils.isEmpty(mSlotId)) {
            if (_listener != null) {
                _listener.onAdDidLoad(1, callFrom, CHANNEL, mSlotId, 102, ADCode.code2msg(102), null);
            }
            return;
        }

        // If either is 0, both come from Param, so a lone width or height is not kept.
        if (expectWidth == 0 || expectHeight == 0) {
            expectWidth = mParam.getInteractWidth();
            expectHeight = mParam.getInteractHeight();
        }

        final String finalSlotId = mSlotId;
        // The handler shows through showInterstitialAd, which takes the holder out of the map, so
        // each loaded interstitial can be shown once.
        final ADHandler handler = new ADHandler(finalSlotId, CHANNEL, callFrom, 1, null == _listener ? "" : _listener.getSeq()) {

            @Override
            public void showImpl(Activity activity, Map<String, String> params) {
                showInterstitialAd(mSlotId, activity);
            }
        };
        // A cache hit replies "success" with the handler and no SDK request; callFrom 3 keeps the
        // holder's earlier listener, as in loadBanner.
        final HolderInteraction cached = mInteractionMap.get(finalSlotId);
        if (null != cached) {
            if (callFrom != 3) {
                cached.updateListener(callFrom, _listener);
            }
            if (_listener != null) {
                _listener.onAdDidLoad(1, callFrom, CHANNEL, cached.getSlotId(), 0, "success", handler);
            }
            Statistics.reportResultFromAllinToGame(CHANNEL, finalSlotId, 1, callFrom, true, null == _listener ? "" : _listener.getSeq(), null == _listener ? "" : _listener.getPosition(), null == _listener ? 0 : _listener.getStartTimestamp(), null == _listener ? "" : _listener.getScene());
            return;
        }

        if (unInit()) {
            if (_listener != null) {
                _listener.onAdDidLoad(1, callFrom, CHANNEL, finalSlotId, 101, "not init", null);
            }
            return;
        }

        //check load
        if (!ADLoadStrategy.getInstance().canLoadAD(this, callFrom, finalSlotId, 1)) {
            Log.d(CHANNEL, "reward is loading");
            if (_listener != null) {
                _listener.onAdDidLoad(1, callFrom, CHANNEL, finalSlotId, 106, " please not repeat load", null);
            }
            return;
        }

        Map<String, String> m = new HashMap();
        m.put("ad_product", getSDKChannel());
        m.put("ad_slot", finalSlotId);
        m.put("ad_type", 1 + "");
        m.put("ad_source", callFrom + "");
        m.put("seq", _listener == null ? "" : _listener.getSeq());
        Log.report("allin_sdk_ad_load_start", m);
        Statistics.reportLoadStartFromAllinToChannel(CHANNEL, finalSlotId, 1, callFrom, null == _listener ? "" : _listener.getSeq(), null == _listener ? "" : _listener.getPosition(), null == _listener ? 0 : _listener.getStartTimestamp(), null == _listener ? "" : _listener.getScene());
        // Marked loading just before the SDK request; both callbacks below clear the mark.
        ADLoadStrategy.getInstance().addLoadingSlotId(this, finalSlotId, 1);

        //real work
        AdSlot.Builder builder = new AdSlot.Builder().setCodeId(finalSlotId).setSupportDeepLink(true);
        // The express size is 250 wide with the height scaled by the expected aspect ratio as a
        // float; the image size is 600 wide scaled the same way with integer division. Example:
        // expected 640x1000 gives express 250 x 390.625 and image 600 x 937 (600000/640 = 937.5,
        // truncated).
        builder.setExpressViewAcceptedSize(250, expectHeight * 250f / expectWidth);
        builder.setImageAcceptedSize(600, expectHeight * 600 / expectWidth);
        AdSlot adSlot = builder.build();
        mTTAdNative.loadInteractionExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.d("Interaction", "error:" + code + "/" + message);
                if (_listener != null) {
                    _listener.onAdDidLoad(1, callFrom, CHANNEL, finalSlotId, 101, message, null);
                }
                // A failure drops any stored holder for the slot and clears the loading mark.
                mInteractionMap.remove(finalSlotId);
                ADLoadStrategy.getInstance().removeLoadingSlotId(Pangolin.this, finalSlotId, 1);
                Statistics.reportFailureFromChannelToAllin(CHANNEL, finalSlotId, 1, callFrom, null == _listener ? "" : _listener.getSeq(), null == _listener ? "" : _listener.getPosition(), null == _listener ? 0 : _listener.getStartTimestamp(), null == _listener ? "" : _listener.getScene());
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                Log.d("Interaction", "onInteractionAdLoad:" + ads);
                // Cleared before the empty check, so a "load null" reply also frees the slot; no
                // holder is stored then.
                ADLoadStrategy.getInstance().removeLoadingSlotId(Pangolin.this, finalSlotId, 1);
                if (ads == null || ads.size() <= 0) {
                    /*发送广告请求错误信息（错误码和错误消息）*/
                    if (_listener != null) {
                        _listener.onAdDidLoad(1, callFrom, CHANNEL, finalSlotId, 101, "load null", null);
                    }
                    return;
                }
                TTNativeExpressAd expressAd = ads.get(0);
                HolderInteraction holder = new HolderInteraction(finalSlotId, expressAd, _listener);
                holder.setCallFrom(callFrom);
                holder.setLoadSuccess(true);
                mInteractionMap.put(finalSlotId, holder);
                if (_listener != null) {
                    _listener.onAdDidLoad(1, callFrom, CHANNEL, finalSlotId, 0, "success", handler);
                }
                Statistics.reportResultFromChannelToAllin(CHANNEL, finalSlotId, 1, callFrom, null == _listener ? "" : _listener.getSeq(), null == _listener ? "" : _listener.getPosition(), null == _listener ? 0 : _listener.getStartTimestamp(), null == _listener ? "" : _listener.getScene());
                Statistics.reportResultFromAllinToGame(CHANNEL, finalSlotId, 1, callFrom, false, null == _listener ? "" : _listener.getSeq(), null == _listener ? "" : _listener.getPosition(), null == _listener ? 0 : _listener.getStartTimestamp(), null == _listener ? "" : _listener.getScene());

            }
        });
    }

    /**
     * Shows an interstitial once: the holder is removed from the map first, so a second show, or
     * hasCacheSuccess for the slot, fails until a new load. The SDK displays the ad itself from
     * onRenderSuccess through showInteractionExpressAd; render failure and dismissal both reach
     * the listener as a close. Returns true once render has been called.
     */
    @Override
    public boolean showInterstitialAd(String slotId, final Activity activity) {
        final HolderInteraction holder = mInteractionMap.get(slotId);
        if (holder == null) {
            Log.i(CHANNEL, "call Interstitial show fail is null");
            return false;
        }

        mInteractionMap.remove(slotId);
        TTNativeExpressAd ad = holder.getTemp();
        final int callFrom = holder.getCallFrom();
        final OnADListener listener = holder.getOnADListener();
        ad.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                Log.d("Interstitial", "onAdClicked");
                /*发送广告点击信息*/
                if (listener != null) {
                    listener.onAdDidClick(1, callFrom, CHANNEL, slotId);
                }
            }

            @Override
            public void onAdShow(View view, int type) {
                Log.d("Interstitial", "onShow:type=>1");
                /*发送广告曝光信息*/
                if (listener != null) {
                    listener.onAdDidShow(1, callFrom, CHANNEL, slotId);
                }
            }

            @Override
            public void onRenderFail(View view, String s, int i) {
                Log.d("Interstitial", "onRenderFail:" + s + "/" + i);
                /*发送广告渲染失败信息*/
                if (listener != null) {
                    listener.onAdDidClose(1, callFrom, CHANNEL, slotId);
                }
            }

            @Override
            public void onRenderSuccess(View view, float v, float v1) {
                Log.d("Interstitial", "onRenderSuccess:" + v + "/" + v1);
                /*直接显示广告*/
                TTNativeExpressAd ad = holder.getTemp();
                ad.showInteractionExpressAd(activity);
            }

            @Override
            public void onAdDismiss() {
                Log.d("Interstitial", "onDismiss");
                /*广告关闭*/
                if (listener != null) {
                    listener.onAdDidClose(1, callFrom, CHANNEL, slotId);
                }
            }
        });
        ad.render();
        return true;
    }

    /**
     * Calls through this signature do nothing; loadAd sends type 2 to the ADCell overload below.
     */
    @Override
    public synchronized void loadVideo(int callFrom, String slotId, Map<String, Object> map, OnADVideoListener _listener) {
    }

    /**
     * Loads a full-screen video (type 2). The holder is stored in onFullScreenVideoAdLoad, but the
     * caller hears success only in onFullScreenVideoCached, so hasCacheSuccess can return true for
     * the slot before onAdDidLoad reports success. Early checks match loadInterstitial, with
     * Param's video id as the default slot.
     */
    public synchronized void loadVideo(ADCell cell) {
        int callFrom = cell.callFrom;
        String slotId = cell.slotId;
        Map<String, Object> map = cell.params;
        OnADVideoListener _listener = (OnADVideoListener) cell.listener;
        Statistics.reportLoadStartFromGameToAllin(CHANNEL, slotId, 2, callFrom, null == _listener ? "" : _listener.getSeq(), null == _listener ? "" : _listener.getPosition(), null == _listener ? 0 : _listener.getStartTimestamp(), null == _listener ? "" : _listener.getScene());
        String mSlotId;
        if (TextUtils.isEmpty(slotId)) {
            mSlotId = mParam.getVideoId();
        } else {
            mSlotId = slotId;
        }
        if (TextUtils.isEmpty(mSlotId)) {
            if (_listener != null) {
                _listener.onAdDidLoad(2, callFrom, CHANNEL, mSlotId, 102, ADCode.code2msg(102), null);
            }
            return;
        }

        final String finalSlotId = mSlotId;
        final ADHandler handler = new ADHandler(finalSlotId, CHANNEL, callFrom, 2, null == _listener ? "" : _listener.getSeq()) {

            @Override
            public void showImpl(Activity activity, Map<String, String> params) {
                showVideoAd(mSlotId, activity);
            }
        };
        // A cache hit replies "success" with the handler and makes no SDK request; callFrom 3
        // keeps the holder's earlier listener.
        final HolderVideo cached = mVideoMap.get(finalSlotId);
        if (null != cached) {
            if (callFrom != 3) {
                cached.updateListener(callFrom, _listener);
            }
            if (_listener != null) {
                _listener.onAdDidLoad(2, callFrom, CHANNEL, cached.getSlotId(), 0, "success", handler);
            }
            Statistics.reportResultFromAllinToGame(CHANNEL, finalSlotId, 2, callFrom, true, null == _listener ? "" : _listener.getSeq(), null == _listener ? "" : _listener.getPosition(), null == _listener ? 0 : _listener.getStartTimestamp(), null == _listener ? "" : _listener.getScene());
            return;
        }

        if (unInit()) {
            if (_listener != null) {
                _listener.onAdDidLoad(2, callFrom, CHANNEL, finalSlotId, 101, "not init", null);
            }
            return;
        }

        //check load
        if (!ADLoadStrategy.getInstance().canLoadAD(this, callFrom, finalSlotId, 2)) {
            Log.d(CHANNEL, "reward is loading");
            if (_listener != null) {
                _listener.onAdDidLoad(2, callFrom, CHANNEL, finalSlotId, 106, " please not repeat load", null);
            }
            return;
        }

        ADLoadStrategy.getInstance().addLoadingSlotId(this, finalSlotId, 2);


        Map<String, String> m = new HashMap();
        m.put("ad_product", getSDKChannel());
        m.put("ad_slot", finalSlotId);
        m.put("ad_type", 2 + "");
        m.put("ad_source", callFrom + "");
        m.put("seq", _listener == null ? "" : _listener.getSeq());
        Log.report("allin_sdk_ad_load_start", m);
        Statistics.reportLoadStartFromAllinToChannel(CHANNEL, finalSlotId, 2, callFrom, null == _listener ? "" : _listener.getSeq(), null == _listener ? "" : _listener.getPosition(), null == _listener ? 0 : _listener.getStartTimestamp(), null == _listener ? "" : _listener.getScene());
        //real work
        Point p = ViewUtil.getRealScreenSize(ADApi.getApi().getContext());


        AdSlot.Builder builder = new AdSlot.Builder().setCodeId(finalSlotId).setSupportDeepLink(true);
        // Both sizes are the real screen size in pixels from the ADApi context, in the current
        // orientation.
        builder.setImageAcceptedSize(p.x, p.y);
        builder.setExpressViewAcceptedSize(p.x, p.y);
        // portrait screen -> 1, landscape -> 2
        int orientation = 2;
        // Only a strictly taller screen gives 1: 1080x1920 gives 1, while 1920x1080 and a square
        // 1200x1200 give 2.
        if (p.x < p.y) {
            orientation = 1;
        }
        builder.setOrientation(orientation);
        AdSlot adSlot = builder.build();

        mTTAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.d("Video", "load error:" + code + "/" + message);
                if (_listener != null) {
                    _listener.onAdDidLoad(2, callFrom, CHANNEL, finalSlotId, 101, message, null);
                }
                // A failure drops any stored holder and clears the loading mark.
                mVideoMap.remove(finalSlotId);
                ADLoadStrategy.getInstance().removeLoadingSlotId(Pangolin.this, finalSlotId, 2);
                Statistics.reportFailureFromChannelToAllin(CHANNEL, finalSlotId, 2, callFrom, null == _listener ? "" : _listener.getSeq(), null == _listener ? "" : _listener.getPosition(), null == _listener ? 0 : _listener.getStartTimestamp(), null == _listener ? "" : _listener.getScene());
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
                Log.d("Video", "load " + ttFullScreenVideoAd);
                // Nothing is stored for a null ad object; for a real one the holder goes into the
                // map and the loading mark is cleared here rather than on caching.
                if (ttFullScreenVideoAd != null) {
                    HolderVideo holder = new HolderVideo(finalSlotId, ttFullScreenVideoAd, _listener);
                    holder.setCallFrom(callFrom);
                    holder.setLoadSuccess(true);
                    mVideoMap.put(finalSlotId, holder);
                    ADLoadStrategy.getInstance().removeLoadingSlotId(Pangolin.this, finalSlotId, 2);
                }
            }

            @Override
            public void onFullScreenVideoCached() {
                Log.d("Video", "cache success");
                if (_listener != null) {
                    // Success reaches the caller only here, after the video is cached, with the
                    // handler built before the request.
                    _listener.onAdDidLoad(2, callFrom, CHANNEL, finalSlotId, 0, "success", handler);
                }
                Statistics.reportResultFromChannelToAllin(CHANNEL, finalSlotId, 2, callFrom, null == _listener ? "" : _listener.getSeq(), null == _listener ? "" : _listener.getPosition(), null == _listener ? 0 : _listener.getStartTimestamp(), null == _listener ? "" : _listener.getScene());
                Statistics.reportResultFromAllinToGame(CHANNEL, finalSlotId, 2, callFrom, false, null == _listener ? "" : _listener.getSeq(), null == _listener ? "" : _listener.getPosition(), null == _listener ? 0 : _listener.getStartTimestamp(), null == _listener ? "" : _listener.getScene());
            }
        });
    }

    /**
     * Shows a video once, removing its holder first. Show, bar click and close go to the
     * listener's matching methods; a full play goes to onAdDidCompletion with 0 and a skip with
     * 104. Returns true once showFullScreenVideoAd has been called.
     */
    @Override
    public boolean showVideoAd(String slotId, Activity activity) {
        final HolderVideo holder = mVideoMap.get(slotId);
        if (holder == null) {
            Log.i(CHANNEL, "call video show fail is null");
            return false;
        }
        mVideoMap.remove(slotId);
        TTFullScreenVideoAd ad = holder.getTemp();
        final int callFrom = holder.getCallFrom();
        final OnADVideoListener listener = holder.getOnADListener();
        ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            // Set on skip but only logged.
            boolean isSkip = false;

            @Override
            public void onAdShow() {
                /*发送广告开始视频*/
                Log.d("Video", "onAdDidShow");
                if (listener != null) {
                    listener.onAdDidShow(2, callFrom, CHANNEL, slotId);
                }
            }

            @Override
            public void onAdVideoBarClick() {
                /*发送广告被点击*/
                Log.d("Video", "VideoBarClick");
                if (listener != null) {
                    listener.onAdDidClick(2, callFrom, CHANNEL, slotId);
                }
            }

            @Override
            public void onAdClose() {
                /*发送广告被关闭*/
                Log.d("Video", "close");
                if (listener != null) {
                    listener.onAdDidClose(2, callFrom, CHANNEL, slotId);
                }
            }

            @Override
            public void onVideoComplete() {
                /*发送广告视频播放完毕*/
                Log.d("Video", "Complete");
                if (listener != null) {
                    listener.onAdDidCompletion(slotId, 2, callFrom, CHANNEL, 0, "success");
                }
            }

            @Override
            public void onSkippedVideo() {
                /*发送广告提前结束*/
                isSkip = true;
                Log.d("Video", "Skip " + isSkip);
                if (listener != null) {
                    listener.onAdDidCompletion(slotId, 2, callFrom, CHANNEL, 104, ADCode.code2msg(104));
                }
            }
        });
        ad.showFullScreenVideoAd(activity);
        return true;
    }

    /**
     * Calls through this signature do nothing; loadAd sends type 3 to the ADCell overload below.
     */
    @Override
    public synchronized void loadRewardVideo(int callFrom, String slotId, Map<String, Object> map, OnADRewardListener _listener) {
    }

    /**
     * Loads a reward video (type 3). Flow matches loadVideo: the holder is stored in
     * onRewardVideoAdLoad and success reported in onRewardVideoCached. The handler is built from
     * the cell itself rather than from the separate slot, channel and seq values the other loaders
     * pass.
     */
    public synchronized void loadRewardVideo(ADCell cell) {
        int callFrom = cell.callFrom;
        String slotId = cell.slotId;
        Map<String, Object> map = cell.params;
        OnADRewardListener _listener = (OnADRewardListener) cell.listener;
        Statistics.reportLoadStartFromGameToAllin(CHANNEL, slotId, 3, callFrom, null == _listener ? "" : _listener.getSeq(), null == _listener ? "" : _listener.getPosition(), null == _listener ? 0 : _listener.getStartTimestamp(), null == _listener ? "" : _listener.getScene());
        String userId = "";
        // An optional "uid" entry, which must be a String, is sent to the SDK as the user id;
        // without it the id is "".
        if (map != null && map.containsKey("uid")) {
            userId = (String) map.get("uid");
        }
        // Here the slotId parameter itself takes the default, so every later use, including the
        // cache key and the request, sees the resolved id.
        if (TextUtils.isEmpty(slotId)) {
            slotId = mParam.getRewardVideoId();
        }
        if (TextUtils.isEmpty(slotId)) {
            if (_listener != null) {
                _listener.onAdDidLoad(3, callFrom, CHANNEL, slotId, 102, ADCode.code2msg(102), null);
            }
            return;
        }


        final String finalSlotId = slotId;
        final ADHandler handler = new ADHandler(cell) {
            @Override
            public void showImpl(Activity activity, Map<String, String> params) {
                showRewardVideoAd(finalSlotId, activity);
            }
        };
        final HolderRewardVideo cached = mRewardMap.get(slotId);
        if (null != cached) {
            if (callFrom != 3) {
                cached.updateListener(callFrom, _listener);
            }
            if (_listener != null) {
                _listener.onAdDidLoad(3, callFrom, CHANNEL, cached.getSlotId(), 0, "success", handler);
            }
            Statistics.reportResultFromAllinToGame(CHANNEL, slotId, 3, callFrom, true, null == _listener ? "" : _listener.getSeq(), null == _listener ? "" : _listener.getPosition(), null == _listener ? 0 : _listener.getStartTimestamp(), null == _listener ? "" : _listener.getScene());
            return;
        }

        if (unInit()) {
            if (_listener != null) {
                _listener.onAdDidLoad(3, callFrom, CHANNEL, slotId, 101, "not init", null);
            }
            return;
        }

        //check load
        if (!ADLoadStrategy.getInstance().canLoadAD(this, callFrom, slotId, 3)) {
            Log.d(CHANNEL, "reward is loading");
            if (_listener != null) {
                _listener.onAdDidLoad(3, callFrom, CHANNEL, slotId, 106, " please not repeat load", null);
            }
            return;
        }

        ADLoadStrategy.getInstance().addLoadingSlotId(this, slotId, 3);

        Map<String, String> m = new HashMap();
        m.put("ad_product", getSDKChannel());
        m.put("ad_slot", slotId);
        m.put("ad_type", 3 + "");
        m.put("ad_source", callFrom + "");
        m.put("seq", null == _listener ? "" : _listener.getSeq());
        Log.report("allin_sdk_ad_load_start", m);
        Statistics.reportLoadStartFromAllinToChannel(CHANNEL, slotId, 3, callFrom, null == _listener ? "" : _listener.getSeq(), null == _listener ? "" : _listener.getPosition(), null == _listener ? 0 : _listener.getStartTimestamp(), null == _listener ? "" : _listener.getScene());
        //real work
        Point p = ViewUtil.getRealScreenSize(ADApi.getApi().getContext());

        AdSlot.Builder builder = new AdSlot.Builder().setCodeId(slotId).setSupportDeepLink(true);
        builder.setImageAcceptedSize(p.x, p.y);
        builder.setExpressViewAcceptedSize(p.x, p.y);

        builder.setUserID(userId);//user id
        // portrait screen -> 1, landscape -> 2
        int orientation = 1;
        // Same rule as loadVideo, written the other way round: a square screen counts as landscape
        // (2).
        if (p.x >= p.y) {
            orientation = 2;
        }
        builder.setOrientation(orientation);
        AdSlot adSlot = builder.build();

        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.d("RewardVideo", "load error:" + code + "/" + message);
                if (_listener != null) {
                    // The failure message is the SDK code and message combined by
                    // AppUtil.getErrorMsgAsJSON, instead of the raw message the other loaders
                    // pass.
                    _listener.onAdDidLoad(3, callFrom, CHANNEL, finalSlotId, 101, AppUtil.getErrorMsgAsJSON(code, message), null);
                }
                mRewardMap.remove(finalSlotId);
                ADLoadStrategy.getInstance().removeLoadingSlotId(Pangolin.this, finalSlotId, 3);
                Statistics.reportFailureFromChannelToAllin(CHANNEL, finalSlotId, 3, callFrom, null == _listener ? "" : _listener.getSeq(), null == _listener ? "" : _listener.getPosition(), null == _listener ? 0 : _listener.getStartTimestamp(), null == _listener ? "" : _listener.getScene());

            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
                Log.d("RewardVideo", "load:" + ttRewardVideoAd);
                HolderRewardVideo holder = new HolderRewardVideo(finalSlotId, ttRewardVideoAd, _listener);
                holder.setCallFrom(callFrom);
                holder.setLoadSuccess(true);
                mRewardMap.put(finalSlotId, holder);
                // Clearing the mark here means a new load may start while this video is still
                // caching.
                ADLoadStrategy.getInstance().removeLoadingSlotId(Pangolin.this, finalSlotId, 3);
            }

            @Override
            public void onRewardVideoCached() {
                Log.d("RewardVideo", "cache success");
                if (_listener != null) {
                    _listener.onAdDidLoad(3, callFrom, CHANNEL, finalSlotId, 0, "success", handler);
                }
                Statistics.reportResultFromChannelToAllin(CHANNEL, finalSlotId, 3, callFrom, null == _listener ? "" : _listener.getSeq(), null == _listener ? "" : _listener.getPosition(), null == _listener ? 0 : _listener.getStartTimestamp(), null == _listener ? "" : _listener.getScene());
                Statistics.reportResultFromAllinToGame(CHANNEL, finalSlotId, 3, callFrom, false, null == _listener ? "" : _listener.getSeq(), null == _listener ? "" : _listener.getPosition(), null == _listener ? 0 : _listener.getStartTimestamp(), null == _listener ? "" : _listener.getScene());
            }
        });
    }

    /**
     * Shows a reward video once, removing the holder first. The reward result reaches the listener
     * through onAdDidReward: 0 when the SDK verifies it, 105 when it does not or when playback
     * fails. A full play goes to onAdDidCompletion with 0, a skip with 104. The download listener
     * only logs.
     */
    @Override
    public boolean showRewardVideoAd(String slotId, final Activity activity) {
        final HolderRewardVideo holder = mRewardMap.get(slotId);
        if (holder == null) {
            Log.i(CHANNEL, "call rewardVideo show fail is null");
            return false;
        }
        mRewardMap.remove(slotId);
        TTRewardVideoAd ad = holder.getTemp();
        final int callFrom = holder.getCallFrom();
        final OnADRewardListener listener = holder.getOnADListener();
        ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdShow() {
                /*发送广告开始视频*/
                Log.d("RewardVideo", "onAdDidShow");
                if (listener != null) {
                    listener.onAdDidShow(3, callFrom, CHANNEL, slotId);
                }
            }

            @Override
            public void onAdVideoBarClick() {
                /*发送广告被点击*/
                Log.d("RewardVideo", "VideoBarClick");
                if (listener != null) {
                    listener.onAdDidClick(3, callFrom, CHANNEL, slotId);
                }
            }

            @Override
            public void onAdClose() {
                /*发送广告被关闭*/
                Log.d("RewardVideo", "close");
                if (listener != null) {
                    listener.onAdDidClose(3, callFrom, CHANNEL, slotId);
                }
            }

            @Override
            public void onVideoComplete() {
                /*发送广告视频播放完毕*/
                Log.d("RewardVideo", "Complete");
                if (listener != null) {
                    listener.onAdDidCompletion(slotId, 3, callFrom, CHANNEL, 0, "success");
                }
            }

            @Override
            public void onVideoError() {
                /*发送广告播放错误*/
                Log.d("RewardVideo", "Error");
                if (listener != null) {
                    listener.onAdDidReward(callFrom, CHANNEL, slotId, 105, "error unknown");
                }
            }

            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int error, String message) {
                /*发送奖励和广告已看到最后*/
                Log.d("RewardVideo", "RewardVerify :" + rewardVerify);
                if (listener != null) {
                    // Only rewardVerify decides the code; the amount, name, error and message
                    // arguments are not passed on. Example: rewardVerify false gives 105 with
                    // ADCode's text for it.
                    int errorCode = 0;
                    if (!rewardVerify) {
                        errorCode = 105;
                    }
                    //reward
                    listener.onAdDidReward(callFrom, CHANNEL, slotId, errorCode, ADCode.code2msg(errorCode));

                }
            }

            @Override
            public void onSkippedVideo() {
                /*发送广告提前结束*/
                Log.d("RewardVideo", "onSkippedVideo");
                if (listener != null) {
                    listener.onAdDidCompletion(slotId, 3, callFrom, CHANNEL, 104, "video is skip");
                }
            }
        });
        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
            }

            @Override
            public void onDownloadActive(long l, long l1, String s, String s1) {
            }

            @Override
            public void onDownloadPaused(long l, long l1, String s, String s1) {
            }

            @Override
            public void onDownloadFailed(long l, long l1, String s, String s1) {
                Log.d("RewardVideo", "onDownloadFailed:" + s + "/" + s1);
            }

            @Override
            public void onDownloadFinished(long l, String s, String s1) {
                Log.d("RewardVideo", "onDownloadFinished:" + s + "/" + s1);
            }

            @Override
            public void onInstalled(String s, String s1) {
                Log.d("RewardVideo", "onInstalled:" + s + "/" + s1);
            }
        });
        ad.showRewardVideoAd(activity);
        return true;
    }

    /**
     * Sends a load to the loader for its type: 0 banner, 1 interstitial, 2 video, 3 reward video,
     * 4 splash, 5 feed, 6 draw; any other type returns false. True only means a loader was called;
     * results come through the cell's listener. The slotId argument is not read, as each loader
     * takes the slot from the cell.
     */
    @Override
    public boolean loadAd(String slotId, int type, ADCell cell) {
        if (type == 1) {
            loadInterstitial(cell);
            return true;
        }
        if (type == 3) {
            loadRewardVideo(cell);
            return true;
        }
        if (type == 2) {
            loadVideo(cell);
            return true;
        }
        if (type == 4) {
            loadSplash(cell);
            return true;
        }
        if (type == 5) {
            loadFeedAd(cell);
            return true;
        }
        if (type == 6) {
            loadDrawAd(cell);
            return true;
        }
        if (type == 0) {
            loadBanner(cell.callFrom, cell.slotId, cell.params, cell.listener);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads a feed ad. The cell's type goes into listener codes, Statistics and ADLoadStrategy,
     * while showFeedAd's callbacks always report 5. Steps mirror loadBanner: default to Param's
     * feed id, answer a cache hit with "has cache", then not-init, the repeat check and one
     * express ad request.
     */
    private void loadFeedAd(final ADCell cell) {
        int type = cell.type;
        String slotId = TextUtils.isEmpty(cell.slotId) ? mParam.getFeedId() : cell.slotId;
        int callFrom = cell.callFrom;
        final OnADListener listener = cell.listener;
        Statistics.reportLoadStartFromGameToAllin(CHANNEL, slotId, type, callFrom, null == listener ? "" : listener.getSeq(), null == listener ? "" : listener.getPosition(), null == listener ? 0 : listener.getStartTimestamp(), null == listener ? "" : listener.getScene());
        if (TextUtils.isEmpty(slotId)) {
            if (null != listener) {
                listener.onAdDidLoad(type, callFrom, CHANNEL, slotId, 102, ADCode.code2msg(102), null);
            }
            return;
        }

        final String finalSlotId = slotId;
        final ADHandler handler = new ADHandler(finalSlotId, CHANNEL, callFrom, type, null == listener ? "" : listener.getSeq()) {

            // Set when shown and used by hide and dismiss; null before then, so isHidden reports
            // true and setHidden and dismiss do nothing.
            HolderFeed tempFeed;

            @Override
            public void showImpl(Activity activity, Map<String, String> params) {
                tempFeed = mFeedMap.get(slotId);
                showFeedAd(tempFeed, mSlotId, activity);
            }

            @Override
            public boolean isHidden() {
                boolean hidden = true;
                if (null != tempFeed && null != tempFeed.getTemp()) {
                    hidden = tempFeed.getTemp().getExpressAdView().getVisibility() == View.GONE;
                }
                return hidden;
            }

            @Override
            public void setHidden(boolean hidden) {
                if (null != tempFeed && null != tempFeed.getTemp()) {
                    tempFeed.getTemp().getExpressAdView().setVisibility(hidden ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void dismiss() {
                // Reports a close, detaches and destroys the ad; any Throwable is printed and not
                // rethrown. The holder stays in mFeedMap.
                try {
                    if (null != tempFeed && null != tempFeed.getTemp()) {
                        if (listener != null) {
                            listener.onAdDidClose(type, callFrom, CHANNEL, tempFeed.getSlotId());
                        }

                        View view = tempFeed.getTemp().getExpressAdView();
                        if (null != view.getParent()) {
                            ((ViewGroup) view.getParent()).removeView(view);
                        }
                        tempFeed.getTemp().destroy();
                        tempFeed = null;
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

            }
        };

        final HolderFeed cached = mFeedMap.get(finalSlotId);
        if (null != cached) {
            if (callFrom != 3) {
                cached.updateListener(callFrom, listener);
            }
            if (listener != null) {
                listener.onAdDidLoad(type, callFrom, CHANNEL, cached.getSlotId(), 0, "has cache", handler);
            }
            Statistics.reportResultFromAllinToGame(CHANNEL, finalSlotId, type, callFrom, true, null == listener ? "" : listener.getSeq(), null == listener ? "" : listener.getPosition(), null == listener ? 0 : listener.getStartTimestamp(), null == listener ? "" : listener.getScene());
            return;
        }

        if (unInit()) {
            if (listener != null) {
                listener.onAdDidLoad(type, callFrom, CHANNEL, finalSlotId, 101, "not init", null);
            }
            return;
        }

        //check load
        if (!ADLoadStrategy.getInstance().canLoadAD(this, callFrom, finalSlotId, type)) {
            Log.d(CHANNEL, "feedAd is loading");
            if (listener != null) {
                listener.onAdDidLoad(type, callFrom, CHANNEL, finalSlotId, 106, " please not repeat load", null);
            }
            return;
        }

        Map<String, String> m = new HashMap();
        m.put("ad_product", getSDKChannel());
        m.put("ad_slot", finalSlotId);
        m.put("ad_type", type + "");
        m.put("ad_source", callFrom + "");
        m.put("seq", listener == null ? "" : listener.getSeq());
        Log.report("allin_sdk_ad_load_start", m);
        Statistics.reportLoadStartFromAllinToChannel(CHANNEL, finalSlotId, type, callFrom, null == listener ? "" : listener.getSeq(), null == listener ? "" : listener.getPosition(), null == listener ? 0 : listener.getStartTimestamp(), null == listener ? "" : listener.getScene());

        //load
        ADLoadStrategy.getInstance().addLoadingSlotId(this, finalSlotId, type);

        // The ADApi position for this type, or a default, is stored in the holder and read by
        // showFeedAd.
        Position p = ADApi.getApi().getPositionMap().get(type);
        final Position finalPositionFeed;
        if (null == p) {
            p = new Position();
        }
        finalPositionFeed = p;

        Context context = LifeUtil.getInstance().getAppContext();
        // The width defaults to the shorter screen side converted by ViewUtil.px2dip, so it fits
        // either orientation; a non-zero Param feed width replaces it. The height stays 0 unless
        // Param sets one. Example: a 1080x1920 px screen uses the dip value of 1080.
        int screenLength = Math.min(ViewUtil.getScreenWidth(context), ViewUtil.getScreenHeight(context));
        final int dipLength = ViewUtil.px2dip(context, screenLength);

        int supportAdWidth = 0;
        if (mParam.getFeedWidth() != 0) {
            supportAdWidth = mParam.getFeedWidth();
        } else {
            supportAdWidth = dipLength;
        }
        int supportAdHeight = 0;
        if (mParam.getFeedHeight() != 0) {
            supportAdHeight = mParam.getFeedHeight();
        }

        // Asks for one ad and, unlike banner, sets no deep-link support.
        AdSlot.Builder builder = new AdSlot.Builder().setCodeId(finalSlotId).setAdCount(1);
        builder.setExpressViewAcceptedSize(supportAdWidth, supportAdHeight);
        AdSlot adSlot = builder.build();
        mTTAdNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.i(CHANNEL, "feedAd load error:" + code + "/" + message);
                if (null != listener) {
                    listener.onAdDidLoad(type, callFrom, CHANNEL, finalSlotId, 101, message, null);
                }
                // Unlike loadBanner, a failure leaves any stored feed holder in place; only the
                // loading mark is cleared.
                ADLoadStrategy.getInstance().removeLoadingSlotId(Pangolin.this, finalSlotId, type);
                Statistics.reportFailureFromChannelToAllin(CHANNEL, finalSlotId, type, callFrom, null == listener ? "" : listener.getSeq(), null == listener ? "" : listener.getPosition(), null == listener ? 0 : listener.getStartTimestamp(), null == listener ? "" : listener.getScene());
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                Log.i(CHANNEL, "feedAd load finish:" + ads);
                // Cleared before the empty check, so "load null" also frees the slot for another
                // load.
                ADLoadStrategy.getInstance().removeLoadingSlotId(Pangolin.this, finalSlotId, type);
                if (ads == null || ads.size() <= 0) {
                    if (null != listener) {
                        listener.onAdDidLoad(type, callFrom, CHANNEL, finalSlotId, 101, "load null", null);
                    }
                    return;
                }
                final TTNativeExpressAd expressAd = ads.get(0);
                HolderFeed holder = new HolderFeed(finalSlotId, expressAd, finalPositionFeed, listener);
                holder.setCallFrom(callFrom);
                holder.setLoadSuccess(true);
                mFeedMap.put(finalSlotId, holder);

                if (null != listener) {
                    listener.onAdDidLoad(type, callFrom, CHANNEL, finalSlotId, 0, "success", handler);
                }
                Statistics.reportResultFromChannelToAllin(CHANNEL, finalSlotId, type, callFrom, null == listener ? "" : listener.getSeq(), null == listener ? "" : listener.getPosition(), null == listener ? 0 : listener.getStartTimestamp(), null == listener ? "" : listener.getScene());
                Statistics.reportResultFromAllinToGame(CHANNEL, finalSlotId, type, callFrom, false, null == listener ? "" : listener.getSeq(), null == listener ? "" : listener.getPosition(), null == listener ? 0 : listener.getStartTimestamp(), null == listener ? "" : listener.getScene());
            }
        });
    }

    /**
     * Shows a feed ad without removing its holder. Layout: with isNeedFit, full width and wrap
     * height with the Position's gravity and margins; else the Position's params if set; else full
     * width and wrap height with no margins. render is called before the dislike callback is set,
     * and the view joins the decor view in onRenderSuccess.
     */
    private boolean showFeedAd(final HolderFeed holder, String slotId, final Activity activity) {
        if (holder == null || holder.getTemp() == null || !holder.isLoadSuccess()) {
            Log.i(CHANNEL, "feed show fail is null");
            return false;
        }

        final TTNativeExpressAd ad = holder.getTemp();

        final View view = ad.getExpressAdView();
        final OnADListener listener = holder.getOnADListener();
        final int callFrom = holder.getCallFrom();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        Position p = holder.getPosition();
        final FrameLayout.LayoutParams finalParams;
        if (p.isNeedFit()) {
            params.gravity = p.getGravity();
            params.setMargins(p.getMarginLeft(), p.getMarginTop(), p.getMarginRight(), p.getMarginBottom());
            finalParams = params;
        } else if (holder.getPosition().getParams() != null) {
            finalParams = holder.getPosition().getParams();
        } else {
            finalParams = params;
        }

        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int i) {
                Log.d("feed", "ad click");
                /*发送广告点击信息*/
                if (listener != null) {
                    listener.onAdDidClick(5, callFrom, CHANNEL, slotId);
                }
            }

            @Override
            public void onAdShow(View view, int i) {
                Log.d("feed", "ad show");
                /*发送广告曝光信息*/
                if (listener != null) {
                    listener.onAdDidShow(5, callFrom, CHANNEL, slotId);
                }
            }

            @Override
            public void onRenderFail(View view, String s, int i) {
                Log.d("feed", "onRenderFail:" + s + "/" + i);
                /*发送广告渲染失败信息*/
                if (listener != null) {
                    listener.onAdDidClose(5, callFrom, CHANNEL, slotId);
                }
                // Render failure reports a close and destroys the ad; the holder stays in
                // mFeedMap.
                if (null != ad) {
                    ad.destroy();
                }
            }

            @Override
            public void onRenderSuccess(View renderView, float v, float v1) {
                Log.d("feed", "onRenderSuccess:");
                // The express view is detached from any earlier parent first, since a view that
                // has a parent cannot be added to another ViewGroup; this lets the same ad be
                // shown again.
                ViewParent vg = view.getParent();
                if (null != vg) {
                    ((ViewGroup) vg).removeView(view);
                }
                ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
                decorView.addView(view, finalParams);
            }
        });

        ad.render();


        // A dislike choice reports a close, detaches the view, removes the slot's holder and
        // destroys the ad, so the next load requests afresh.
        ad.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onSelected(int i, String value) {
                Log.d("feed", "ad disLike onSelected" + value);
                /*发送广告关闭回调 & 移除广告视图*/
                if (listener != null) {
                    listener.onAdDidClose(5, callFrom, CHANNEL, slotId);
                }
                ViewGroup v = (ViewGroup) view.getParent();
                if (null != v) {
                    v.removeView(view);
                }
                mFeedMap.remove(slotId);
                if (null != ad) {
                    ad.destroy();
                }
            }

            @Override
            public void onCancel() {
                Log.d("feed", "ad disLike onCancel");
            }

            @Override
            public void onRefuse() {
                Log.d("feed", "ad disLike onRefuse");
            }
        });
        return true;
    }

    /**
     * Loads draw ads. The request count comes from Param unless the cell params hold
     * "request_draw_num" (an Integer), but only the first ad returned is kept. Both sizes are the
     * full screen in dips. Otherwise the steps match loadFeedAd, with Param's draw id as the
     * default slot.
     */
    private void loadDrawAd(final ADCell cell) {
        final int type = cell.type;
        String slotId = TextUtils.isEmpty(cell.slotId) ? mParam.getDrawId() : cell.slotId;
        final int callFrom = cell.callFrom;
        final OnADListener listener = cell.listener;
        Statistics.reportLoadStartFromGameToAllin(CHANNEL, slotId, type, callFrom, null == listener ? "" : listener.getSeq(), null == listener ? "" : listener.getPosition(), null == listener ? 0 : listener.getStartTimestamp(), null == listener ? "" : listener.getScene());

        if (TextUtils.isEmpty(slotId)) {
            if (null != listener) {
                listener.onAdDidLoad(type, callFrom, CHANNEL, slotId, 102, ADCode.code2msg(102), null);
            }
            return;
        }


        final String finalSlotId = slotId;
        final ADHandler handler = new ADHandler(finalSlotId, CHANNEL, callFrom, type, null == listener ? "" : listener.getSeq()) {

            @Override
            public void showImpl(Activity activity, Map<String, String> params) {
                showDrawAd(mSlotId, activity);
            }
        };

        // A cache hit replies "success" with the handler and makes no request; callFrom 3 keeps
        // the holder's earlier listener.
        final HolderDraw cached = mDrawMap.get(finalSlotId);
        if (null != cached) {
            if (callFrom != 3) {
                cached.updateListener(callFrom, listener);
            }
            if (listener != null) {
                listener.onAdDidLoad(type, callFrom, CHANNEL, cached.getSlotId(), 0, "success", handler);
            }
            Statistics.reportResultFromAllinToGame(CHANNEL, finalSlotId, type, callFrom, true, null == listener ? "" : listener.getSeq(), null == listener ? "" : listener.getPosition(), null == listener ? 0 : listener.getStartTimestamp(), null == listener ? "" : listener.getScene());
            return;
        }

        if (unInit()) {
            if (listener != null) {
                listener.onAdDidLoad(type, callFrom, CHANNEL, finalSlotId, 101, "not init", null);
            }
            return;
        }

        //check load
        if (!ADLoadStrategy.getInstance().canLoadAD(this, callFrom, finalSlotId, type)) {
            Log.d(CHANNEL, "feedAd is loading");
            if (listener != null) {
                listener.onAdDidLoad(type, callFrom, CHANNEL, finalSlotId, 106, " please not repeat load", null);
            }
            return;
        }

        Map<String, String> m = new HashMap();
        m.put("ad_product", getSDKChannel());
        m.put("ad_slot", finalSlotId);
        m.put("ad_type", type + "");
        m.put("ad_source", callFrom + "");
        m.put("seq", listener == null ? "" : listener.getSeq());
        Log.report("allin_sdk_ad_load_start", m);
        Statistics.reportLoadStartFromAllinToChannel(CHANNEL, finalSlotId, type, callFrom, null == listener ? "" : listener.getSeq(), null == listener ? "" : listener.getPosition(), null == listener ? 0 : listener.getStartTimestamp(), null == listener ? "" : listener.getScene());

        //load
        ADLoadStrategy.getInstance().addLoadingSlotId(this, finalSlotId, type);

        int requestAdNum = mParam.getRequestDrawNum();
        Map<String, Object> params = cell.getParams();
        if (params != null && params.containsKey("request_draw_num")) {
            requestAdNum = (Integer) params.get("request_draw_num");
        }
        Log.i(CHANNEL, "request draw num :" + requestAdNum);
        Context context = LifeUtil.getInstance().getAppContext();
        // Width and height are the screen's current pixel sizes converted by ViewUtil.px2dip, so
        // they follow the orientation at load time.
        int supportAdWidth = ViewUtil.px2dip(context, ViewUtil.getScreenWidth(context));
        int supportAdHeight = ViewUtil.px2dip(context, ViewUtil.getScreenHeight(context));

        AdSlot.Builder builder = new AdSlot.Builder().setCodeId(slotId).setAdCount(requestAdNum);
        builder.setExpressViewAcceptedSize(supportAdWidth, supportAdHeight);
        builder.setImageAcceptedSize(supportAdWidth, supportAdHeight);
        AdSlot adSlot = builder.build();

        mTTAdNative.loadExpressDrawFeedAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.i(CHANNEL, "feedAd load error:" + code + "/" + message);
                if (null != listener) {
                    listener.onAdDidLoad(type, callFrom, CHANNEL, finalSlotId, 101, message, null);
                }
                // A failure drops any stored draw holder and clears the loading mark.
                mDrawMap.remove(finalSlotId);
                ADLoadStrategy.getInstance().removeLoadingSlotId(Pangolin.this, finalSlotId, type);
                Statistics.reportFailureFromChannelToAllin(CHANNEL, finalSlotId, type, callFrom, null == listener ? "" : listener.getSeq(), null == listener ? "" : listener.getPosition(), null == listener ? 0 : listener.getStartTimestamp(), null == listener ? "" : listener.getScene());

            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                Log.i(CHANNEL, "draw load finish:" + ads);
                // Cleared before the empty check, so "load null" also frees the slot.
                ADLoadStrategy.getInstance().removeLoadingSlotId(Pangolin.this, finalSlotId, type);
                if (ads == null || ads.size() <= 0) {
                    if (null != listener) {
                        listener.onAdDidLoad(type, callFrom, CHANNEL, finalSlotId, 101, "load null", null);
                    }
                    return;
                }
                TTNativeExpressAd expressAd = ads.get(0);


                HolderDraw holder = new HolderDraw(finalSlotId, expressAd, listener);
                holder.setCallFrom(callFrom);
                holder.setLoadSuccess(true);
                mDrawMap.put(finalSlotId, holder);

                if (null != listener) {
                    listener.onAdDidLoad(type, callFrom, CHANNEL, finalSlotId, 0, "success", handler);
                }
                Statistics.reportResultFromChannelToAllin(CHANNEL, finalSlotId, type, callFrom, null == listener ? "" : listener.getSeq(), null == listener ? "" : listener.getPosition(), null == listener ? 0 : listener.getStartTimestamp(), null == listener ? "" : listener.getScene());
                Statistics.reportResultFromAllinToGame(CHANNEL, finalSlotId, type, callFrom, false, null == listener ? "" : listener.getSeq(), null == listener ? "" : listener.getPosition(), null == listener ? 0 : listener.getStartTimestamp(), null == listener ? "" : listener.getScene());

            }
        });
    }

    /**
     * Shows a draw ad once inside a DrawAdDialog, removing the holder first; it returns silently
     * when nothing has loaded. The listener hears show at most once, and a close on render failure
     * or on dialog dismissal, and the ad is destroyed in both cases.
     */
    private void showDrawAd(String slotId, final Activity activity) {
        final HolderDraw holder = mDrawMap.get(slotId);
        if (holder == null || holder.getTemp() == null || !holder.isLoadSuccess()) {
            return;
        }
        mDrawMap.remove(slotId);
        final TTNativeExpressAd adTemp = holder.getTemp();

        final View drawView = adTemp.getExpressAdView();
        final OnADListener listener = holder.getOnADListener();
        final int callFrom = holder.getCallFrom();
        // Lets the ad's video be interrupted while it plays.
        adTemp.setCanInterruptVideoPlay(true);

        adTemp.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            // Limits onAdDidShow to the first onAdShow of this showing, even if the SDK reports
            // more.
            boolean hasExpose = false;

            @Override
            public void onAdClicked(View view, int i) {
                Log.d("draw", "ad click");
                /*发送广告点击信息*/
                if (listener != null) {
                    listener.onAdDidClick(6, callFrom, CHANNEL, slotId);
                }
            }

            @Override
            public void onAdShow(View view, int i) {
                Log.d("draw", "ad show");
                /*发送广告曝光信息*/
                if (listener != null && !hasExpose) {
                    listener.onAdDidShow(6, callFrom, CHANNEL, slotId);
                    hasExpose = true;
                }
            }

            @Override
            public void onRenderFail(View view, String s, int i) {
                Log.d("draw", "onRenderFail:" + s + "/" + i);
                /*发送广告渲染失败信息*/
                if (listener != null) {
                    listener.onAdDidClose(6, callFrom, CHANNEL, slotId);
                }

                if (null != adTemp) {
                    adTemp.destroy();
                }
            }

            @Override
            public void onRenderSuccess(View view, float v, float v1) {
                Log.d(CHANNEL, "onRenderSuccess: " + drawView + " parent:" + drawView.getParent() + " view :" + view + " view Parent:" + view.getParent());
                // The dialog is created only once rendering succeeds, so a failed render never
                // opens it.
                DrawAdDialog dialog = new DrawAdDialog(activity, true);
                dialog.setAdView(view);
                dialog.show();
                // The dismiss listener is set after show(); any later dismissal reports a close
                // and destroys the ad.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        /*发送广告关闭回调*/
                        if (listener != null) {
                            listener.onAdDidClose(6, callFrom, CHANNEL, slotId);
                        }
                        if (null != adTemp) {
                            adTemp.destroy();
                        }
                    }
                });
            }

        });
        adTemp.render();
    }

    /**
     * Works in two phases per slot. The first call starts a load and stores a holder; unless it is
     * load-only, the splash is shown once loaded and the holder leaves the map. Later calls show
     * the ad if it has loaded (state 1), or drop the holder if the load failed (state -1) so the
     * next call loads again. While a load is still running they do nothing. None of the early
     * returns below reach the listener.
     */
    private void loadSplash(final ADCell cell) {
        // No Statistics report is made when the SDK client is missing; the load-start report below
        // only follows this check.
        if (null == mTTAdNative) {
            return;
        }

        // Position, start time and scene are sent as "", 0 and "", and seq comes from the cell
        // rather than the listener.
        Statistics.reportLoadStartFromGameToAllin(CHANNEL, cell.slotId, cell.type, cell.callFrom, cell.seq, "", 0, "");


        HolderSplash holderSplash = mHolderSplashHashMap.get(cell.slotId);
        if (null == holderSplash) {
            Context context = LifeUtil.getInstance().getAppContext();
            String config = AppUtil.getSP(context, "config_splash_orientation");
            // No splash is requested until the "config_splash_orientation" preference has been
            // saved: the first start saves this screen's orientation and size for the next.
            if (TextUtils.isEmpty(config)) {
                //first start
                Log.d(CHANNEL, "first start");
                android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
                // Saved as orientation,width,height from the current configuration and display
                // metrics, for example "1,1080,1920"; this call then loads nothing.
                AppUtil.setSP(context, "config_splash_orientation", context.getResources().getConfiguration().orientation + "," + dm.widthPixels + "," + dm.heightPixels);
                return;
            } else {
                Log.d(CHANNEL, config);
                Point spp;
                // Only the width and height parts are read: "1,1080,1920" gives a 1080x1920
                // request. A value that does not parse or has fewer than three parts ends the call
                // without loading.
                String[] configArr = config.split(",");
                try {
                    spp = new Point();
                    spp.x = Integer.parseInt(configArr[1]);
                    spp.y = Integer.parseInt(configArr[2]);
                } catch (Exception e) {
                    return;
                }
                Log.d(CHANNEL, String.format("call load splash %s:%s", spp.x, spp.y));
                Log.d(CHANNEL, "isSplashShowLogo:" + ADExposeLimitManager.getInstance().isSplashShowLogo());
                AdSlot.Builder builder = new AdSlot.Builder().setCodeId(cell.slotId).setSupportDeepLink(true);
                builder.setExpressViewAcceptedSize(spp.x, spp.y);
                builder.setImageAcceptedSize(spp.x, spp.y);
                AdSlot adSlot = builder.build();

                // The holder is put in the map before loadSplashAd, so a call arriving while the
                // load runs finds it and, with a state of neither 1 nor -1, does nothing. The
                // value 3000 goes both to the holder and to loadSplashAd.
                holderSplash = new HolderSplash(cell, Pangolin.this);
                holderSplash.setTimeOut(3000);
                mHolderSplashHashMap.put(cell.slotId, holderSplash);
                mTTAdNative.loadSplashAd(adSlot, holderSplash.listener, 3000);
                // The result is reported with cache false as soon as the request is sent, not when
                // it finishes.
                Statistics.reportResultFromAllinToGame(CHANNEL, cell.slotId, cell.type, cell.callFrom, false, cell.seq, "", 0, "");

                cell.onLoadStart(this);
            }
        } else {
            // A load-only cell leaves the ready holder in the map for a later showing call.
            // Otherwise the cell's listener replaces the holder's, the splash is shown and the
            // holder removed, so the next call loads again.
            if (holderSplash.getLoadState() == 1) {
                if (cell.isJustLoad()) {
                    return;
                }
                holderSplash.updateCPListener(cell.listener);
                holderSplash.show();
                Log.d("xsplash", "show immediate");
                mHolderSplashHashMap.remove(cell.slotId);
            } else if (holderSplash.getLoadState() == -1) {
                // The failed holder is dropped but no request is made in this call; the next call
                // starts one.
                mHolderSplashHashMap.remove(cell.slotId);
            }
        }
    }

    /**
     * Any non-empty slot id is accepted for every type; the type is not read.
     */
    @Override
    public boolean checkSlotIdIllegal(String slotId, int type) {
        return TextUtils.isEmpty(slotId);
    }

    /**
     * SDK code -2 becomes 107 with ADCode's message; any other pair is returned unchanged, so (5,
     * "m") stays (5, "m").
     */
    @Override
    public Pair<Integer, String> convertSDKErrorCode(int code, String message) {
        if (code == -2) {
            return Pair.create(107, ADCode.code2msg(107));
        }
        return Pair.create(code, message);
    }

    /**
     * Reports whether a loaded ad is ready for the type, numbered as in loadAd; other types give
     * false. With a slot id, an expired holder is removed and counts as missing. With an empty
     * slot id, the helpers return true if any holder of the type loaded, without checking expiry,
     * except splash, which returns false.
     */
    @Override
    public boolean hasCacheSuccess(String slotId, int adType) {
        switch (adType) {
            case 0:
                return hasCacheSuccessBanner(slotId);
            case 1:
                return hasCacheSuccessInteraction(slotId);
            case 2:
                return hasCacheSuccessVideo(slotId);
            case 3:
                return hasCacheSuccessRewardVideoAD(slotId);
            case 4:
                return hasCacheSuccessSplash(slotId);
            case 5:
                return hasCacheSuccessFeed(slotId);
            case 6:
                return hasCacheSuccessDraw(slotId);
        }
        return false;
    }

    private boolean hasCacheSuccessDraw(String slotId) {
        // The empty check lets a call return at once; with a slot id the expiry test runs,
        // removing an expired holder so the next load for the slot requests afresh.
        if (null == mDrawMap || mDrawMap.size() <= 0) {
            return false;
        }
        if (!TextUtils.isEmpty(slotId)) {
            HolderDraw holder = mDrawMap.get(slotId);
            if (holder == null || !holder.isLoadSuccess()) {
                return false;
            } else {
                if (holder.isCacheAdExp()) {
                    mDrawMap.remove(slotId);
                    Log.d(CHANNEL, "draw ad:" + slotId + " is expired");
                    return false;
                }
                return true;
            }
        } else {
            // Iterates over a copy of the values rather than the map itself.
            Collection<HolderDraw> values = new ArrayList<HolderDraw>(mDrawMap.values());
            for (HolderDraw v : values) {
                if (v != null && v.isLoadSuccess()) {
                    return true;
                }
            }
            return false;
        }
    }

    private boolean hasCacheSuccessFeed(String slotId) {
        // Same rules as hasCacheSuccessDraw, applied to mFeedMap.
        if (null == mFeedMap || mFeedMap.size() <= 0) {
            return false;
        }
        if (!TextUtils.isEmpty(slotId)) {
            HolderFeed holder = mFeedMap.get(slotId);
            if (holder == null || !holder.isLoadSuccess()) {
                return false;
            } else {
                if (holder.isCacheAdExp()) {
                    mFeedMap.remove(slotId);
                    Log.d(CHANNEL, "feed ad:" + slotId + " is expired");
                    return false;
                }
                return true;
            }
        } else {
            Collection<HolderFeed> values = new ArrayList<>(mFeedMap.values());
            for (HolderFeed v : values) {
                if (v != null && v.isLoadSuccess()) {
                    return true;
                }
            }
            return false;
        }
    }

    private boolean hasCacheSuccessInteraction(String slotId) {
        // Same rules as hasCacheSuccessDraw, applied to mInteractionMap.
        if (null == mInteractionMap || mInteractionMap.size() <= 0) {
            return false;
        }
        if (!TextUtils.isEmpty(slotId)) {
            HolderInteraction holder = mInteractionMap.get(slotId);
            if (holder == null || !holder.isLoadSuccess()) {
                return false;
            } else {
                if (holder.isCacheAdExp()) {
                    mInteractionMap.remove(slotId);
                    Log.d(CHANNEL, "interaction ad:" + slotId + " is expired");
                    return false;
                }
                return true;
            }
        } else {
            Collection<HolderInteraction> values = new ArrayList<HolderInteraction>(mInteractionMap.values());
            for (HolderInteraction v : values) {
                if (v != null && v.isLoadSuccess()) {
                    return true;
                }
            }
            return false;
        }
    }

    private boolean hasCacheSuccessVideo(String slotId) {
        // Same rules as hasCacheSuccessDraw, applied to mVideoMap; a holder counts as soon as it
        // is stored, even if the video is still caching.
        if (null == mVideoMap || mVideoMap.size() <= 0) {
            return false;
        }
        if (!TextUtils.isEmpty(slotId)) {
            HolderVideo holder = mVideoMap.get(slotId);
            if (holder == null || !holder.isLoadSuccess()) {
                return false;
            } else {
                if (holder.isCacheAdExp()) {
                    mVideoMap.remove(slotId);
                    Log.d(CHANNEL, "video ad:" + slotId + " is expired");
                    return false;
                }
                return true;
            }
        } else {
            Collection<HolderVideo> values = new ArrayList<HolderVideo>(mVideoMap.values());
            for (HolderVideo v : values) {
                if (v != null && v.isLoadSuccess()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A splash counts as ready only at load state 1; an empty slot id always gives false, since
     * there is no scan over all splash holders.
     */
    private boolean hasCacheSuccessSplash(String slotId) {
        if (mHolderSplashHashMap.isEmpty()) {
            return false;
        }
        if (!TextUtils.isEmpty(slotId)) {
            HolderSplash holder = mHolderSplashHashMap.get(slotId);
            if (holder == null || holder.getLoadState() != 1) {
                return false;
            } else {
                if (holder.isCacheAdExp()) {
                    mHolderSplashHashMap.remove(slotId);
                    Log.d(CHANNEL, "splash ad:" + slotId + " is expired");
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    private boolean hasCacheSuccessBanner(String slotId) {
        // Same rules as hasCacheSuccessDraw, applied to mBannerMap.
        if (null == mBannerMap || mBannerMap.size() <= 0) {
            return false;
        }
        if (!TextUtils.isEmpty(slotId)) {
            HolderBanner holder = mBannerMap.get(slotId);
            if (holder == null || !holder.isLoadSuccess()) {
                return false;
            } else {
                if (holder.isCacheAdExp()) {
                    mBannerMap.remove(slotId);
                    Log.d(CHANNEL, "banner ad:" + slotId + " is expired");
                    return false;
                }
                return true;
            }
        } else {
            Collection<HolderBanner> values = new ArrayList<HolderBanner>(mBannerMap.values());
            for (HolderBanner v : values) {
                if (v != null && v.isLoadSuccess()) {
                    return true;
                }
            }
            return false;
        }
    }


    private boolean hasCacheSuccessRewardVideoAD(String slotId) {
        // Same rules as hasCacheSuccessDraw, applied to mRewardMap; a holder counts once stored,
        // before the video has been cached.
        if (null == mRewardMap || mRewardMap.size() <= 0) {
            return false;
        }
        if (!TextUtils.isEmpty(slotId)) {
            HolderRewardVideo holder = mRewardMap.get(slotId);
            if (holder == null || !holder.isLoadSuccess()) {
                return false;
            } else {
                if (holder.isCacheAdExp()) {
                    mRewardMap.remove(slotId);
                    Log.d(CHANNEL, "reward ad:" + slotId + " is expired");
                    return false;
                }
                return true;
            }
        } else {
            Collection<HolderRewardVideo> values = new ArrayList<HolderRewardVideo>(mRewardMap.values());
            for (HolderRewardVideo v : values) {
                if (v != null && v.isLoadSuccess()) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public String getSDKChannel() {
        return CHANNEL;
    }

    /**
     * Network connection events are not acted on by this channel.
     */
    @Override
    public void onNetworkConnect() {

    }


}
