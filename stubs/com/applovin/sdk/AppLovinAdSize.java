// Stand-in for the ad SDK enum com.applovin.sdk.AppLovinAdSize.
package com.applovin.sdk;

public enum AppLovinAdSize {
    BANNER,
    LEADER,
    MREC
}
