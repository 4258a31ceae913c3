// Stand-in for the alternative ad SDK interface com.upsight.mediation.al.sdk.AppLovinAdVideoPlaybackListener.
package com.upsight.mediation.al.sdk;

public interface AppLovinAdVideoPlaybackListener {
    void videoPlaybackBegan(AppLovinAd ad);

    void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched);
}
