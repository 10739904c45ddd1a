/*
 * Stand-in for the security engine (com.middleware.security.MXSec), which can't be had here.
 * Only the members the project calls. It answers as a device without the engine: every dfpCall
 * returns null, so the callers' own fallbacks run.
 */
package com.middleware.security;

public class MXSec {
    private static final MXSec INSTANCE = new MXSec();

    private final Wrapper wrapper = new Wrapper();

    public static MXSec get() {
        return INSTANCE;
    }

    public Wrapper getWrapper() {
        return wrapper;
    }

    public static class Wrapper {
        public Object dfpCall(int code, Object[] args) {
            return null;
        }
    }
}
