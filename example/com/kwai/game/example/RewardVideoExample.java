package com.kwai.game.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.kwai.allin.ad.OnADVideoListener;
import com.kwai.allin.ad.base.ViewUtil;
import com.kwai.allin.ad.guaranteed.impl.GuaranteedAD;
import com.kwai.allin.ad.guaranteed.impl.GuaranteedVideoRewardActivity;
import com.kwai.allin.ad.guaranteed.impl.OnGuaranteedADVideListener;
import com.kwai.allin.ad.guaranteed.impl.RewardVideoInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The guaranteed reward video as a game starts it: GuaranteedAD.show with a local video file and the
 * game's video listener wrapped, then the screen runs its countdown to the reward and is closed.
 */
public class RewardVideoExample {

    public static String run(Activity activity) throws Exception {
        final StringBuilder out = new StringBuilder();
        File video = new File(activity.getCacheDir(), "reward.mp4");
        try (FileOutputStream f = new FileOutputStream(video)) {
            f.write(new byte[1024]);
        }
        RewardVideoInfo info = new RewardVideoInfo();
        info.setAppId("example-app");
        info.setVideoPath(video.getAbsolutePath());
        info.setApkName("Example Game");
        OnADVideoListener game = new OnADVideoListener() {
            @Override
            public void onAdShow(String seq, String adSource) {
                out.append("onAdShow: seq ").append(seq).append(' ').append(adSource).append('\n');
            }

            @Override
            public void onAdCompletion(String seq, int total, String adSource) {
                out.append("onAdCompletion: seq ").append(seq).append(' ').append(total).append('\n');
            }

            @Override
            public void onAdClose(String seq, String adSource) {
                out.append("onAdClose: seq ").append(seq);
            }
        };
        long seq = GuaranteedAD.show(activity, info, new OnGuaranteedADVideListener(game));
        game.setSeq(String.valueOf(seq));
        out.append("show: seq ").append(seq).append('\n');

        // Under Robolectric, start the screen from the intent and run its clock: 15 one-second
        // ticks to the reward, then the player presses close.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<GuaranteedVideoRewardActivity> screen = Robolectric.buildActivity(GuaranteedVideoRewardActivity.class, intent).setup();
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        screen.get().findViewById(ViewUtil.getId(screen.get(), "tv_close")).performClick();
        screen.destroy();
        return out.toString();
    }
}
