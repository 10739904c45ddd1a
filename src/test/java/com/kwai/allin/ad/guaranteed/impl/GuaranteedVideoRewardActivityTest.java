package com.kwai.allin.ad.guaranteed.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.kwai.allin.ad.RecordingListener;
import com.kwai.allin.ad.base.ViewUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GuaranteedVideoRewardActivityTest {

    @Test
    public void countsDownThenRewardsOnceAndCloses() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        File video = File.createTempFile("guaranteed", ".mp4");
        RewardVideoInfo info = new RewardVideoInfo();
        info.setAppId("app1");
        info.setVideoPath(video.getAbsolutePath());
        info.setApkName("Game");
        info.setApkDesc("A game");
        info.setApkDownloadUrl("http://example.invalid/game.apk");

        RecordingListener l = new RecordingListener();
        GuaranteedAD.show(host, info, l);
        Intent intent = shadowOf(host).getNextStartedActivity();

        ActivityController<GuaranteedVideoRewardActivity> c = Robolectric.buildActivity(GuaranteedVideoRewardActivity.class, intent).setup();
        GuaranteedVideoRewardActivity a = c.get();
        shadowOf(Looper.getMainLooper()).idle();

        TextView time = a.findViewById(ViewUtil.getId(a, "play_time"));
        TextView close = a.findViewById(ViewUtil.getId(a, "tv_close"));
        TextView name = a.findViewById(ViewUtil.getId(a, "tv_apk_name"));
        assertEquals("14", time.getText().toString());
        assertEquals("Game", name.getText().toString());
        assertEquals(View.GONE, close.getVisibility());
        assertEquals(Arrays.asList("show"), l.events);

        // one tick a second (the next tick is queued when the last one runs, so step a second at a time)
        for (int i = 0; i < 14; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("0", time.getText().toString());
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(Arrays.asList("show"), l.events);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("show", "reward:0", "complete:0"), l.events);

        close.performClick();
        assertTrue(a.isFinishing());
        c.destroy();
        assertEquals(Arrays.asList("show", "reward:0", "complete:0", "close"), l.events);
    }

    @Test
    public void finishesWithoutVideoInfo() {
        GuaranteedVideoRewardActivity a = Robolectric.buildActivity(GuaranteedVideoRewardActivity.class, new Intent()).create().get();
        assertTrue(a.isFinishing());
    }
}
