package com.kwai.allin.ad.guaranteed.impl;

import android.app.Activity;

import com.kwai.allin.ad.OnADRewardListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the guaranteed reward video and passes its show, reward, complete and close, by seq, to
 * the listener it was started with. The listener is dropped on close.
 */
public class GuaranteedAD {
    private static final String CHANNEL = "guaranteed";
    private static final int TYPE = 3;
    private static final Map<Long, OnADRewardListener> LISTENERS = new HashMap<>();
    private static long sSeq = 0;

    /** Returns the seq of the screen, or -1 when the video file is missing and nothing starts. */
    public static synchronized long show(Activity activity, RewardVideoInfo info, OnADRewardListener listener) {
        if (activity == null || info == null || info.getVideoPath() == null || !new java.io.File(info.getVideoPath()).exists()) {
            return -1;
        }
        long seq = ++sSeq;
        LISTENERS.put(seq, listener);
        GuaranteedVideoRewardActivity.startActivity(activity, seq, info);
        return seq;
    }

    private static synchronized OnADRewardListener get(long seq) {
        return LISTENERS.get(seq);
    }

    public static void onADShow(long seq) {
        OnADRewardListener l = get(seq);
        if (l != null) {
            l.onAdDidShow(TYPE, 0, CHANNEL, "");
        }
    }

    public static void onADReward(long seq) {
        OnADRewardListener l = get(seq);
        if (l != null) {
            l.onAdDidReward(0, CHANNEL, "", 0, "success");
        }
    }

    public static void onADComplete(long seq) {
        OnADRewardListener l = get(seq);
        if (l != null) {
            l.onAdDidCompletion("", TYPE, 0, CHANNEL, 0, "success");
        }
    }

    public static void onADClose(long seq) {
        OnADRewardListener l;
        synchronized (GuaranteedAD.class) {
            l = LISTENERS.remove(seq);
        }
        if (l != null) {
            l.onAdDidClose(TYPE, 0, CHANNEL, "");
        }
    }
}
