// Stand-in for the ad SDK class com.applovin.adview.AdViewController.
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;

public class AdViewController {
    private String placement;
    private AppLovinAdDisplayListener adDisplayListener;

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        adDisplayListener = listener;
    }

    // Tells the display listener that the ad is shown.
    public void showAd(AppLovinAd ad) {
        if (adDisplayListener != null) {
            adDisplayListener.adDisplayed(ad);
        }
    }

    // Tells the display listener that the ad is gone.
    public void hideAd(AppLovinAd ad) {
        if (adDisplayListener != null) {
            adDisplayListener.adHidden(ad);
        }
    }
}
