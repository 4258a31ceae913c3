// Stand-in for the alternative ad SDK class com.upsight.mediation.al.adview.AdViewController.
package com.upsight.mediation.al.adview;

import com.upsight.mediation.al.sdk.AppLovinAd;
import com.upsight.mediation.al.sdk.AppLovinAdDisplayListener;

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
