/*
 * Test listener shared by the ad tests. Each callback appends a short tag such as load:0, show,
 * reward:0 or complete:0, so one list comparison checks a whole sequence.
 */
package com.kwai.allin.ad;

import java.util.ArrayList;
import java.util.List;

/**
 * Reward listener that writes down every event it gets, and keeps the last load's code and handler.
 */
public class RecordingListener extends OnADRewardListener {
    public final List<String> events = new ArrayList<>();
    /**
     * Stays -1 until the first onAdDidLoad, so a test can tell a missing callback from a real
     * code.
     */
    public int loadCode = -1;
    /**
     * Overwritten on each load and used by tests to show or dismiss the ad. It is null after a
     * failed load.
     */
    public ADHandler handler;

    @Override
    public void onAdDidLoad(int type, int callFrom, String channel, String slotId, int code, String msg, ADHandler handler) {
        loadCode = code;
        this.handler = handler;
        events.add("load:" + code);
        super.onAdDidLoad(type, callFrom, channel, slotId, code, msg, handler);
    }

    @Override
    public void onAdShow(String seq, String adSource) {
        events.add("show");
    }

    @Override
    public void onAdClick(String seq, String adSource) {
        events.add("click");
    }

    @Override
    public void onAdClose(String seq, String adSource) {
        events.add("close");
    }

    @Override
    public void onAdCompletion(String seq, int total, String adSource) {
        events.add("complete:" + total);
    }

    @Override
    public void onAdReward(String seq, String adSource, int type, String extra) {
        events.add("reward:" + type);
    }
}
