// Stand-in for the AdMob SDK class com.google.android.gms.ads.AdListener: the callbacks an ad view
// gives to the app. Each does nothing until a subclass overrides it.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
