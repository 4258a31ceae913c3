// Stand-in for the alternative ad SDK class com.upsight.mediation.al.impl.sdk.AppLovinAdServiceImpl.
package com.upsight.mediation.al.impl.sdk;

public class AppLovinAdServiceImpl {
    public static final String URI_TRACK_CLICK_IMMEDIATELY = "track_click_immediately";
}
