// Stand-in for the alternative ad SDK interface com.upsight.mediation.al.sdk.AppLovinAdDisplayListener.
package com.upsight.mediation.al.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
