// Stand-in for the AdMob SDK class com.google.android.gms.ads.AdView:
// a view that shows one ad in a web view of its own and tells its AdListener what happens to it.
package com.google.android.gms.ads;

import android.content.Context;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private final String adUnitId;
    private AdListener adListener;

    public AdView(Context context, String adUnitId) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Puts the ad's web view inside this view, then tells the listener the ad loaded.
     */
    public void loadAd() {
        addView(new WebView(getContext()));
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    /**
     * A tap on the ad: it opens and the user leaves the app.
     */
    public void clickAd() {
        if (adListener != null) {
            adListener.onAdOpened();
            adListener.onAdLeftApplication();
        }
    }

    /**
     * The user is back from the opened ad.
     */
    public void closeAd() {
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}
