// Stand-in for the alternative ad SDK class com.upsight.mediation.al.sdk.AppLovinAdSize.
package com.upsight.mediation.al.sdk;

public final class AppLovinAdSize {
    private AppLovinAdSize() {
    }
}
