// Stand-in for the ad SDK class com.applovin.sdk.AppLovinSdk.
package com.applovin.sdk;

public final class AppLovinSdk {
    public static final String VERSION = "7.3.2";
}
