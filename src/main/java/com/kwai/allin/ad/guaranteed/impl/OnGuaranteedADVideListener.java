/*
 * Adapts an OnADVideoListener to the OnADRewardListener type. It forwards load, show, click, close
 * and completion events and the seq, position and scene accessors to the wrapped listener. A null
 * wrapped listener is allowed: events then go nowhere and getters return an empty string. Reward
 * events are not forwarded.
 */
package com.kwai.allin.ad.guaranteed.impl;

import com.kwai.allin.ad.ADHandler;
import com.kwai.allin.ad.OnADRewardListener;
import com.kwai.allin.ad.OnADVideoListener;

public class OnGuaranteedADVideListener extends OnADRewardListener {
    /**
     * May be null; every method checks it before use.
     */
    private OnADVideoListener mOnADVideoListener;

    public OnGuaranteedADVideListener(OnADVideoListener listener) {
        mOnADVideoListener = listener;
    }

    @Override
    public void onAdLoad(String seq, String mode, int type, String adSource, ADHandler handler) {
        if (mOnADVideoListener != null) {
            mOnADVideoListener.onAdLoad(seq, mode, type, adSource, handler);
        }
    }

    @Override
    public void onAdShow(String seq, String adSource) {
        if (mOnADVideoListener != null) {
            mOnADVideoListener.onAdShow(seq, adSource);
        }
    }

    @Override
    public void onAdClick(String seq, String adSource) {
        if (mOnADVideoListener != null) {
            mOnADVideoListener.onAdClick(seq, adSource);
        }
    }

    @Override
    public void onAdClose(String seq, String adSource) {
        if (mOnADVideoListener != null) {
            mOnADVideoListener.onAdClose(seq, adSource);
        }
    }

    @Override
    public void onAdCompletion(String seq, int total, String adSource) {
        if (mOnADVideoListener != null) {
            mOnADVideoListener.onAdCompletion(seq, total, adSource);
        }
    }

    @Override
    public String getSeq() {
        // Returns an empty string rather than null when no listener is wrapped.
        if (mOnADVideoListener != null) {
            return mOnADVideoListener.getSeq();
        } else {
            return "";
        }
    }

    @Override
    public void setSeq(String seq) {
        // With no wrapped listener the value is dropped, so setSeq("7") followed by getSeq() gives
        // "".
        if (mOnADVideoListener != null) {
            mOnADVideoListener.setSeq(seq);
        }
    }

    @Override
    public String getPosition() {
        if (mOnADVideoListener != null) {
            return mOnADVideoListener.getPosition();
        } else {
            return "";
        }
    }

    @Override
    public void setPosition(String position) {
        if (mOnADVideoListener != null) {
            mOnADVideoListener.setPosition(position);
        }
    }

    @Override
    public String getScene() {
        if (mOnADVideoListener != null) {
            return mOnADVideoListener.getScene();
        } else {
            return "";
        }
    }

    @Override
    public void setScene(String scene) {
        if (mOnADVideoListener != null) {
            mOnADVideoListener.setScene(scene);
        }
    }

    /**
     * Empty body: reward callbacks stop here, and the wrapped video listener receives no reward
     * call.
     */
    @Override
    public void onAdReward(String seq, String adSource, int type, String extra) {
    }
}
