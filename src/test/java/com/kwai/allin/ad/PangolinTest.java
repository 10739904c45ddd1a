/*
 * Drives Pangolin through the ad type codes used here: 0 banner, 1 interstitial, 2 full-screen
 * video, 3 reward video, 4 splash, 5 feed and 6 draw. Through RecordingListener it checks the
 * order of load, show, reward, completion and close callbacks, and whether the slot stays cached.
 * setUp fills one Param with default slot ids and sizes, then initialises a fresh Pangolin with it
 * and an activity. An empty slot id falls back on those defaults, and a named one picks a slot.
 * Failure tests check load codes 101, 102 and 106 and the error-code conversion.
 */
package com.kwai.allin.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.kwai.allin.ad.api.Pangolin;
import com.kwai.allin.ad.impl.pangolin.HolderBanner;
import com.kwai.allin.ad.loadstrategy.ADLoadStrategy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PangolinTest {
    private Activity activity;
    private Pangolin pangolin;
    /**
     * Kept as a field because some tests change its ids after initParam and expect later loads to
     * use the new values.
     */
    private Param param;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        param = new Param();
        param.appId = "5001";
        param.bannerId = "banner1";
        param.bannerWidth = 600;
        param.bannerHeight = 90;
        param.interactId = "inter1";
        param.interactWidth = 600;
        param.interactHeight = 400;
        param.rewardVideoId = "reward1";
        param.videoId = "video1";
        pangolin = new Pangolin();
        // initParam comes before initWithActivity here. initHandsOnTheContextAndTheMainActivity
        // covers the other path, through onAppCreate.
        pangolin.initParam(param);
        pangolin.initWithActivity(activity);
    }

    @Test
    public void bannerLoadsShowsHidesAndDismisses() {
        RecordingListener l = new RecordingListener();
        // An empty slot id makes the load use param.bannerId, which is why the cache check below
        // names banner1.
        assertTrue(pangolin.loadAd("", 0, new ADCell("", 0, 1, null, l)));
        assertEquals(0, l.loadCode);
        assertTrue(pangolin.hasCacheSuccess("banner1", 0));

        // The handler arrives through onAdDidLoad and is null after a failed load, so this line
        // relies on the load code 0 checked above.
        l.handler.show(activity);
        assertEquals(Arrays.asList("load:0", "show"), l.events);
        assertFalse(l.handler.isHidden());
        l.handler.setHidden(true);
        assertTrue(l.handler.isHidden());
        l.handler.dismiss();
        assertEquals("close", l.events.get(l.events.size() - 1));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void dislikedBannerLeavesTheScreen() throws Exception {
        RecordingListener l = new RecordingListener();
        pangolin.loadAd("", 0, new ADCell("", 0, 1, null, l));
        l.handler.show(activity);
        // Reads the private banner map by reflection, keyed by slot id, to reach the view of the
        // banner just shown.
        Field f = Pangolin.class.getDeclaredField("mBannerMap");
        f.setAccessible(true);
        HolderBanner holder = ((Map<String, HolderBanner>) f.get(pangolin)).get("banner1");
        View banner = holder.getTempBanner().getExpressAdView();
        assertNotNull(banner.getParent());
        // Closing the banner as a dislike would must detach its view, send close and drop the slot
        // from the cache.
        holder.getTempBanner().close();
        assertNull(banner.getParent());
        assertEquals("close", l.events.get(l.events.size() - 1));
        assertFalse(pangolin.hasCacheSuccess("banner1", 0));
    }

    @Test
    public void rewardVideoShowRewardsCompletesAndCloses() {
        RecordingListener l = new RecordingListener();
        // Type 3 with the explicit slot reward1. The test expects show to run the whole playback
        // at once, so reward, completion and close all arrive before the next check.
        pangolin.loadAd("reward1", 3, new ADCell("reward1", 3, 1, null, l));
        assertEquals(0, l.loadCode);
        assertTrue(pangolin.hasCacheSuccess("reward1", 3));

        l.handler.show(activity);
        assertEquals(Arrays.asList("load:0", "show", "reward:0", "complete:0", "close"), l.events);
        // A shown reward video leaves the cache, so the slot must be loaded again before another
        // show.
        assertFalse(pangolin.hasCacheSuccess("reward1", 3));
    }

    @Test
    public void interstitialShowsAfterRender() {
        RecordingListener l = new RecordingListener();
        pangolin.loadAd("", 1, new ADCell("", 1, 1, null, l));
        assertEquals(0, l.loadCode);
        l.handler.show(activity);
        assertEquals(Arrays.asList("load:0", "show"), l.events);
    }

    @Test
    public void fullScreenVideoPlaysThrough() {
        final RecordingListener inner = new RecordingListener();
        // This test loads the full-screen type through an OnADVideoListener and forwards only four
        // callbacks to the recorder. The recorded list can therefore hold only load, show,
        // complete and close entries.
        OnADVideoListener l = new OnADVideoListener() {
            @Override
            public void onAdDidLoad(int type, int callFrom, String channel, String slotId, int code, String msg, ADHandler handler) {
                inner.onAdDidLoad(type, callFrom, channel, slotId, code, msg, handler);
            }

            @Override
            public void onAdShow(String seq, String adSource) {
                inner.onAdShow(seq, adSource);
            }

            @Override
            public void onAdClose(String seq, String adSource) {
                inner.onAdClose(seq, adSource);
            }

            @Override
            public void onAdCompletion(String seq, int total, String adSource) {
                inner.onAdCompletion(seq, total, adSource);
            }
        };
        pangolin.loadAd("", 2, new ADCell("", 2, 1, null, l));
        inner.handler.show(activity);
        assertEquals(Arrays.asList("load:0", "show", "complete:0", "close"), inner.events);
    }

    @Test
    public void feedAndDrawShowAndClose() {
        // These ids are set on the same Param after initParam, and the loads below succeed with
        // them.
        param.feedId = "feed1";
        param.drawId = "draw1";
        RecordingListener feed = new RecordingListener();
        pangolin.loadAd("", 5, new ADCell("", 5, 1, null, feed));
        feed.handler.show(activity);
        feed.handler.dismiss();
        assertEquals(Arrays.asList("load:0", "show", "close"), feed.events);

        RecordingListener draw = new RecordingListener();
        pangolin.loadAd("", 6, new ADCell("", 6, 1, null, draw));
        draw.handler.show(activity);
        // The draw ad shows in a dialog. Dismissing it is how the user's close is driven here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // A dialog's dismiss listener runs from a message on the main looper. Idling lets the
        // close callback arrive before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("load:0", "show", "close"), draw.events);
    }

    @Test
    public void splashSavesTheScreenFirstThenLoadsThenShows() {
        RecordingListener l = new RecordingListener();
        // The first plain load of a splash slot gives no callback at all.
        pangolin.loadAd("splash1", 4, new ADCell("splash1", 4, 1, null, l));
        assertTrue(l.events.isEmpty());

        ADCell load = new ADCell("splash1", 4, 1, null, l);
        // A just-load call only loads: it reports code 0 and caches the slot without showing it.
        load.setJustLoad(true);
        pangolin.loadAd("splash1", 4, load);
        assertEquals(Arrays.asList("load:0"), l.events);
        assertTrue(pangolin.hasCacheSuccess("splash1", 4));

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Counts the decor view's children so the show can be seen as exactly one added view.
        int views = decor.getChildCount();
        // A plain load on a cached splash slot shows it at once. It attaches one view to the
        // activity window and empties the cache.
        pangolin.loadAd("splash1", 4, new ADCell("splash1", 4, 1, null, l));
        assertEquals(Arrays.asList("load:0", "show"), l.events);
        assertEquals(views + 1, decor.getChildCount());
        assertFalse(pangolin.hasCacheSuccess("splash1", 4));
    }

    @Test
    public void rewardVideoFromTheDefaultSlotShows() {
        RecordingListener l = new RecordingListener();
        // An empty slot id with type 3 picks param.rewardVideoId, so the cache check below names
        // reward1.
        pangolin.loadAd("", 3, new ADCell("", 3, 1, null, l));
        l.handler.show(activity);
        assertEquals(Arrays.asList("load:0", "show", "reward:0", "complete:0", "close"), l.events);
        assertFalse(pangolin.hasCacheSuccess("reward1", 3));
    }

    @Test
    public void splashShownOnLoadIsNotShownAgain() {
        RecordingListener l = new RecordingListener();
        pangolin.loadAd("splash2", 4, new ADCell("splash2", 4, 1, null, l));
        // Two plain loads on a new slot: the test expects one load and one show, and no second
        // show of the same ad.
        pangolin.loadAd("splash2", 4, new ADCell("splash2", 4, 1, null, l));
        assertEquals(Arrays.asList("load:0", "show"), l.events);
        assertFalse(pangolin.hasCacheSuccess("splash2", 4));
        // With the cache now empty, a further plain load loads and shows a fresh ad.
        pangolin.loadAd("splash2", 4, new ADCell("splash2", 4, 1, null, l));
        assertEquals(Arrays.asList("load:0", "show", "load:0", "show"), l.events);
    }

    @Test
    public void initHandsOnTheContextAndTheMainActivity() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Pangolin sdk = new Pangolin();
        // onAppCreate plus initParam is enough for a banner to load with code 0 before any
        // activity is given.
        sdk.onAppCreate(game.getApplication());
        sdk.initParam(param);
        RecordingListener banner = new RecordingListener();
        sdk.loadAd("", 0, new ADCell("", 0, 1, null, banner));
        assertEquals(0, banner.loadCode);

        // Once this activity is given, the splash must attach to its decor view, whose children
        // are counted just below.
        sdk.initWithActivity(game);
        ViewGroup decor = (ViewGroup) game.getWindow().getDecorView();
        int views = decor.getChildCount();
        RecordingListener splash = new RecordingListener();
        sdk.loadAd("splash3", 4, new ADCell("splash3", 4, 1, null, splash));
        sdk.loadAd("splash3", 4, new ADCell("splash3", 4, 1, null, splash));
        assertEquals(Arrays.asList("load:0", "show"), splash.events);
        assertEquals(views + 1, decor.getChildCount());
    }

    @Test
    public void missingSlotIdGives102() {
        // Cleared after initParam, so the default banner slot is empty when the load reads it. The
        // load fails with 102 and delivers no handler.
        param.bannerId = "";
        RecordingListener l = new RecordingListener();
        pangolin.loadAd("", 0, new ADCell("", 0, 1, null, l));
        assertEquals(102, l.loadCode);
        assertNull(l.handler);
    }

    @Test
    public void notInitGives101() {
        // A Pangolin given only a Param, with no activity and no onAppCreate, reports not
        // initialised, and a load on it fails with 101.
        Pangolin notInit = new Pangolin();
        Param p = new Param();
        p.rewardVideoId = "reward2";
        notInit.initParam(p);
        assertFalse(notInit.isInit());
        RecordingListener l = new RecordingListener();
        notInit.loadAd("", 3, new ADCell("", 3, 1, null, l));
        assertEquals(101, l.loadCode);
    }

    @Test
    public void refusedSlotFailsAndIsNotCached() {
        // Makes the SDK refuse this slot id, so loading it fails.
        TTAdSdk.refuseSlotId("refused-banner");
        RecordingListener l = new RecordingListener();
        pangolin.loadAd("refused-banner", 0, new ADCell("refused-banner", 0, 1, null, l));
        assertEquals(101, l.loadCode);
        assertFalse(pangolin.hasCacheSuccess("refused-banner", 0));
        // the slot is free again: a second load is not refused as a repeat (106)
        RecordingListener again = new RecordingListener();
        pangolin.loadAd("refused-banner", 0, new ADCell("refused-banner", 0, 1, null, again));
        assertEquals(101, again.loadCode);
    }

    @Test
    public void loadWhileTheSlotIsLoadingGives106() {
        // ADLoadStrategy is a shared singleton. Marking the slot as loading makes a new load on it
        // fail with 106.
        ADLoadStrategy.getInstance().addLoadingSlotId(pangolin, "busy-banner", 0);
        RecordingListener l = new RecordingListener();
        pangolin.loadAd("busy-banner", 0, new ADCell("busy-banner", 0, 1, null, l));
        assertEquals(106, l.loadCode);
        // Removing the mark lets the same load succeed and leaves the shared singleton as it was
        // for later tests.
        ADLoadStrategy.getInstance().removeLoadingSlotId(pangolin, "busy-banner", 0);
        pangolin.loadAd("busy-banner", 0, new ADCell("busy-banner", 0, 1, null, l));
        assertEquals(0, l.loadCode);
    }

    @Test
    public void errorCodeConversionAndSlotCheck() {
        // convertSDKErrorCode returns a pair whose first value is the code reported: -2 becomes
        // 107, and 5 passes through unchanged.
        assertEquals(Integer.valueOf(107), pangolin.convertSDKErrorCode(-2, "x").first);
        assertEquals(Integer.valueOf(5), pangolin.convertSDKErrorCode(5, "x").first);
        // An empty slot id counts as illegal for type 0, and a non-empty one does not.
        assertTrue(pangolin.checkSlotIdIllegal("", 0));
        assertFalse(pangolin.checkSlotIdIllegal("a", 0));
        assertNotNull(pangolin.getSDKVersion());
        assertEquals("bytedance", pangolin.getSDKChannel());
    }
}
