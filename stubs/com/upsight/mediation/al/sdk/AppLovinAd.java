// Stand-in for the alternative ad SDK interface com.upsight.mediation.al.sdk.AppLovinAd.
package com.upsight.mediation.al.sdk;

public interface AppLovinAd {
    long getAdIdNumber();

    AppLovinAdSize getSize();

    AppLovinAdType getType();

    boolean isVideoAd();
}
