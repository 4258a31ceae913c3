// Stand-in for the AdMob SDK class com.google.android.gms.ads.reward.RewardedVideoAd: a rewarded
// video that tells its listener how a showing goes.
package com.google.android.gms.ads.reward;

public final class RewardedVideoAd {

    private RewardedVideoAdListener listener;

    public RewardedVideoAdListener getRewardedVideoAdListener() {
        return listener;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * Plays the video: it opens and starts, gives the reward when there is one (null when the
     * user skips it), and closes.
     */
    public void show(RewardItem reward) {
        if (listener != null) {
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoStarted();
            if (reward != null) {
                listener.onRewarded(reward);
            }
            listener.onRewardedVideoAdClosed();
        }
    }
}
