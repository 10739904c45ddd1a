/*
 * Process-wide holder for what init passes in: the old did, its state, the channel and the host's
 * proxies. notifyDid pushes a new did to every did proxy and its tag to every tag proxy. The
 * string fields are volatile and the proxy lists are copy-on-write, so they can be set and read
 * across threads without locking.
 */
package com.kuaishou.dfp.collect;

import com.kuaishou.dfp.hostproxy.DfpDidProxy;
import com.kuaishou.dfp.hostproxy.DfpDidTagProxy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What init hands in: the old did, the channel and the host's proxies, which are told each new did.
 */
class DidHolder {
    private static final DidHolder INSTANCE = new DidHolder();

    /**
     * Copy-on-write lets notifyDid iterate while another thread adds a proxy without a
     * ConcurrentModificationException.
     */
    private final List<DfpDidProxy> didProxies = new CopyOnWriteArrayList<>();
    private final List<DfpDidTagProxy> tagProxies = new CopyOnWriteArrayList<>();
    /**
     * Starts as "", so getOdid falls back to the local did until init sets one.
     */
    private volatile String oldDid = "";
    private volatile String oldDidState = "";
    private volatile String channel = "";

    static DidHolder getInstance() {
        return INSTANCE;
    }

    void setOldDidState(String state) {
        this.oldDidState = state;
    }

    void setOldDid(String oldDid) {
        this.oldDid = oldDid;
    }

    String getOldDid() {
        return oldDid;
    }

    void setChannel(String channel) {
        this.channel = channel;
    }

    String getChannel() {
        return channel;
    }

    /**
     * Nothing prevents duplicates; a proxy added twice is called twice.
     */
    void addCallBack(DfpDidProxy proxy) {
        didProxies.add(proxy);
    }

    void addCallBack(DfpDidTagProxy proxy) {
        tagProxies.add(proxy);
    }

    /**
     * Did proxies are all called before any tag proxy; an exception from a proxy stops the loop
     * and reaches the caller.
     */
    void notifyDid(String did, String didTag) {
        for (DfpDidProxy proxy : didProxies) {
            proxy.onDid(did);
        }
        for (DfpDidTagProxy proxy : tagProxies) {
            proxy.onDidTag(didTag);
        }
    }
}
