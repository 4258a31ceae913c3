// Stand-in for the alternative ad SDK class com.upsight.mediation.al.adview.AppLovinInterstitialAdDialog.
package com.upsight.mediation.al.adview;

import com.upsight.mediation.al.sdk.AppLovinAd;
import com.upsight.mediation.al.sdk.AppLovinAdClickListener;
import com.upsight.mediation.al.sdk.AppLovinAdVideoPlaybackListener;

public class AppLovinInterstitialAdDialog {
    private String placement;
    private AppLovinAdClickListener adClickListener;
    private AppLovinAdVideoPlaybackListener adVideoPlaybackListener;

    public void setAdClickListener(AppLovinAdClickListener listener) {
        adClickListener = listener;
    }

    public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) {
        adVideoPlaybackListener = listener;
    }

    // Tells the click listener that the user tapped the ad.
    public void clickAd(AppLovinAd ad) {
        if (adClickListener != null) {
            adClickListener.adClicked(ad);
        }
    }

    // Tells the video listener that the ad's video started.
    public void startVideo(AppLovinAd ad) {
        if (adVideoPlaybackListener != null) {
            adVideoPlaybackListener.videoPlaybackBegan(ad);
        }
    }

    // Tells the video listener that the ad's video stopped.
    public void endVideo(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
        if (adVideoPlaybackListener != null) {
            adVideoPlaybackListener.videoPlaybackEnded(ad, percentViewed, fullyWatched);
        }
    }
}
