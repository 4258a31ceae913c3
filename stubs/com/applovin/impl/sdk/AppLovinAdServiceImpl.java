// Stand-in for the ad SDK class com.applovin.impl.sdk.AppLovinAdServiceImpl.
package com.applovin.impl.sdk;

public class AppLovinAdServiceImpl {
    public static final String URI_TRACK_CLICK_IMMEDIATELY = "track_click_immediately";
}
