// Stand-in for the alternative ad SDK enum com.upsight.mediation.al.sdk.AppLovinAdType.
package com.upsight.mediation.al.sdk;

public enum AppLovinAdType {
    REGULAR,
    INCENTIVIZED
}
