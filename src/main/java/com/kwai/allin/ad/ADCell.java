/*
 * Carries one ad request from the game to a channel. The constructor copies the listener's seq,
 * and onLoadStart records which channel took the load, so later reports and handlers can name it.
 */
package com.kwai.allin.ad;

import com.kwai.allin.ad.base.IAD;
import com.kwai.allin.ad.base.Log;

import java.util.Map;

/**
 * One ad request: slot, type, who asked, extra params and the listener.
 */
public class ADCell {
    public String slotId;
    public int type;
    public int callFrom;
    /**
     * Stays empty until onLoadStart runs; ADHandler(ADCell) copies whatever value is here at that
     * moment.
     */
    public String channel = "";
    public String seq = "";
    public Map<String, Object> params;
    public OnADListener listener;
    private boolean justLoad;

    public ADCell(String slotId, int type, int callFrom, Map<String, Object> params, OnADListener listener) {
        this.slotId = slotId;
        this.type = type;
        this.callFrom = callFrom;
        this.params = params;
        this.listener = listener;
        if (listener != null) {
            // With a null listener, seq keeps its empty default.
            this.seq = listener.getSeq();
        }
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public boolean isJustLoad() {
        return justLoad;
    }

    public void setJustLoad(boolean justLoad) {
        this.justLoad = justLoad;
    }

    public void onLoadStart(IAD iad) {
        channel = iad.getSDKChannel();
        Log.d("ADCell", "load start " + channel + " " + slotId);
    }
}
