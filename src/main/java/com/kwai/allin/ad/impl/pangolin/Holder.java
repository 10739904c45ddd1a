/*
 * Generic record for one loaded ad of type A with its listener of type L; the subclasses fix A and
 * L for each ad format.
 */
package com.kwai.allin.ad.impl.pangolin;

import com.kwai.allin.ad.OnADListener;

/**
 * A loaded ad kept by slot id with the listener and caller it was loaded for. A cached ad expires
 * 30 minutes after it was created.
 */
public class Holder<A, L extends OnADListener> {
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final long CACHE_EXPIRE_MS = 30 * 60 * 1000;
    private final String slotId;
    private final A temp;
    /**
     * Set once at construction, so updateListener and setLoadSuccess do not restart the expiry
     * clock.
     */
    private final long createTime = System.currentTimeMillis();
    private L listener;
    private int callFrom;
    private boolean loadSuccess;

    public Holder(String slotId, A temp, L listener) {
        this.slotId = slotId;
        this.temp = temp;
        this.listener = listener;
    }

    public String getSlotId() {
        return slotId;
    }

    public A getTemp() {
        return temp;
    }

    public L getOnADListener() {
        return listener;
    }

    /**
     * Lets a later request reuse a cached ad, with the new caller code and listener replacing the
     * old ones together.
     */
    public void updateListener(int callFrom, L listener) {
        this.callFrom = callFrom;
        this.listener = listener;
    }

    public int getCallFrom() {
        return callFrom;
    }

    public void setCallFrom(int callFrom) {
        this.callFrom = callFrom;
    }

    public boolean isLoadSuccess() {
        return loadSuccess;
    }

    public void setLoadSuccess(boolean loadSuccess) {
        this.loadSuccess = loadSuccess;
    }

    /**
     * The test is strictly greater, so an ad exactly 1,800,000 ms old still counts as valid.
     */
    public boolean isCacheAdExp() {
        return System.currentTimeMillis() - createTime > CACHE_EXPIRE_MS;
    }
}
