/*
 * Bridges channel events to the game. Each onAdDid method drops channel-side arguments such as
 * type, callFrom and slotId, and calls the matching game callback with this listener's seq and the
 * channel name. The game-facing methods are empty by default, so a subclass overrides only the
 * ones it needs. seq, position and scene are plain settable strings, empty until set.
 */
package com.kwai.allin.ad;

/**
 * Listener handed in by the game. The channels call the onAdDid… methods, which pass the event on
 * to the game-facing callbacks (onAdLoad, onAdShow, onAdClick, onAdClose, onAdCompletion).
 */
public abstract class OnADListener {
    private String seq = "";
    private String position = "";
    private String scene = "";
    /**
     * Fixed at construction and never reset, so a listener reused for several loads measures from
     * its creation.
     */
    private long startTimestamp = System.currentTimeMillis();

    /** A load reaches onAdLoad only on success (code 0). */
    public void onAdDidLoad(int type, int callFrom, String channel, String slotId, int code, String msg, ADHandler handler) {
        // A non-zero code and msg are dropped, and the slot id is passed in the parameter named
        // mode.
        if (code == 0) {
            onAdLoad(getSeq(), slotId, type, channel, handler);
        }
    }

    public void onAdDidShow(int type, int callFrom, String channel, String slotId) {
        onAdShow(getSeq(), channel);
    }

    public void onAdDidClick(int type, int callFrom, String channel, String slotId) {
        onAdClick(getSeq(), channel);
    }

    public void onAdDidClose(int type, int callFrom, String channel, String slotId) {
        onAdClose(getSeq(), channel);
    }

    public void onAdDidCompletion(String slotId, int type, int callFrom, String channel, int code, String msg) {
        // code reaches onAdCompletion's total parameter; slotId, type, callFrom and msg are
        // dropped.
        onAdCompletion(getSeq(), code, channel);
    }

    public void onAdLoad(String seq, String mode, int type, String adSource, ADHandler handler) {
    }

    public void onAdShow(String seq, String adSource) {
    }

    public void onAdClick(String seq, String adSource) {
    }

    public void onAdClose(String seq, String adSource) {
    }

    public void onAdCompletion(String seq, int total, String adSource) {
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }
}
