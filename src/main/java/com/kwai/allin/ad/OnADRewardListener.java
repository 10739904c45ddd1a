package com.kwai.allin.ad;

/**
 * Listener for rewarded ads: onAdDidReward reaches onAdReward with the code as type and the
 * message as extra.
 */
public abstract class OnADRewardListener extends OnADListener {
    public void onAdDidReward(int callFrom, String channel, String slotId, int code, String msg) {
        onAdReward(getSeq(), channel, code, msg);
    }

    public void onAdReward(String seq, String adSource, int type, String extra) {
    }
}
