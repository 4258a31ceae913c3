/*
 * Public AdMob integration class, exposing its own version and the supported SDK version bounds.
 */
package com.dralatec.traceback.integrations.admob;

public final class TracebackAdMob extends AdMobIntegration {

    public static final String INTEGRATION_VERSION = "2.1.2";
    public static final String SDK_MAX_SUPPORTED_VERSION = "11.4.0";
    public static final String SDK_MIN_SUPPORTED_VERSION = "10.0.0";

}
