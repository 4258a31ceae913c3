// Stand-in for the alternative ad SDK interface com.upsight.mediation.al.sdk.AppLovinAdClickListener.
package com.upsight.mediation.al.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
