package com.kwai.allin.ad.loadstrategy;

import com.kwai.allin.ad.base.IAD;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps one load at a time per channel and slot id. The type is not part of the key, so a slot
 * marked under one type is released under any other.
 */
public class ADLoadStrategy {
    private static final ADLoadStrategy INSTANCE = new ADLoadStrategy();
    private final Set<String> mLoading = new HashSet<>();

    public static ADLoadStrategy getInstance() {
        return INSTANCE;
    }

    private static String key(IAD iad, String slotId) {
        return iad.getSDKChannel() + ":" + slotId;
    }

    public synchronized boolean canLoadAD(IAD iad, int callFrom, String slotId, int type) {
        return !mLoading.contains(key(iad, slotId));
    }

    public synchronized void addLoadingSlotId(IAD iad, String slotId, int type) {
        mLoading.add(key(iad, slotId));
    }

    public synchronized void removeLoadingSlotId(IAD iad, String slotId, int type) {
        mLoading.remove(key(iad, slotId));
    }
}
