// Stand-in for the ad SDK enum com.applovin.sdk.AppLovinAdType.
package com.applovin.sdk;

public enum AppLovinAdType {
    REGULAR,
    INCENTIVIZED
}
