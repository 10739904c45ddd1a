/*
 * Holds process-wide ad settings behind one static instance. The context and main activity are not
 * stored here but read from LifeUtil on every call, so both are null until LifeUtil.init has run.
 */
package com.kwai.allin.ad;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Global ad settings shared by the channels.
 */
public class ADApi {
    private static final ADApi API = new ADApi();
    /**
     * Keyed by ad type, and returned as the live map, so callers fill it in place.
     */
    private final Map<Integer, Position> mPositionMap = new HashMap<>();
    private boolean mDebug;
    private boolean mUseTextureView;

    public static ADApi getApi() {
        return API;
    }

    public Context getContext() {
        return LifeUtil.getInstance().getAppContext();
    }

    public Activity getMainActivity() {
        return LifeUtil.getInstance().getMainActivity();
    }

    /** Default position per ad type. */
    public Map<Integer, Position> getPositionMap() {
        return mPositionMap;
    }

    public boolean getDebug() {
        return mDebug;
    }

    public boolean isUseTextureView() {
        return mUseTextureView;
    }
}
