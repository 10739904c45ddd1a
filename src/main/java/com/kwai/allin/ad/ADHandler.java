/*
 * Base for the object a channel hands back with a loaded ad. It records the slot, channel, caller,
 * type and seq, and subclasses do the actual display in showImpl.
 */
package com.kwai.allin.ad;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Handed to the game with a loaded ad: show it, hide it, dismiss it.
 */
public abstract class ADHandler {
    protected String mSlotId;
    protected String mChannel;
    protected int mCallFrom;
    protected int mType;
    protected String mSeq;

    public ADHandler(String slotId, String channel, int callFrom, int type, String seq) {
        mSlotId = slotId;
        mChannel = channel;
        mCallFrom = callFrom;
        mType = type;
        mSeq = seq;
    }

    public ADHandler(ADCell cell) {
        // Takes the cell's channel as it is now, which is empty unless ADCell.onLoadStart has
        // already run.
        this(cell.slotId, cell.channel, cell.callFrom, cell.type, cell.seq);
    }

    public void show(Activity activity) {
        // Always passes a new empty map, so showImpl gets extra params only from direct calls.
        showImpl(activity, new HashMap<String, String>());
    }

    public abstract void showImpl(Activity activity, Map<String, String> params);

    public boolean isHidden() {
        return false;
    }

    public void setHidden(boolean hidden) {
    }

    public void dismiss() {
    }
}
