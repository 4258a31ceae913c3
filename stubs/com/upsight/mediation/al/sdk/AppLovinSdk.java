// Stand-in for the alternative ad SDK class com.upsight.mediation.al.sdk.AppLovinSdk.
package com.upsight.mediation.al.sdk;

public final class AppLovinSdk {
    public static final String VERSION = "6.2.0";
}
