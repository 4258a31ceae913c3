/*
 * Public entry point whose implicit constructor runs the AppLovinDelegate probe, which picks the
 * base or alternative SDK integration. The constants publish supported version bounds.
 */
package com.dralatec.traceback.integrations.applovin;

/**
 * AppLovin integration for TraceBack.
 */
public final class TracebackAppLovin
        extends AppLovinDelegate {
    public static final String INTEGRATION_VERSION = "2.1.1";

    // SDK support
    public static final String SDK_MIN_SUPPORTED_VERSION = "6.2.0";
    public static final String SDK_MAX_SUPPORTED_VERSION = "7.3.2";
    public static final String FUSE_SDK_MIN_SUPPORTED_VERSION = "6.2.0";
    /**
     * Min and max are both 6.2.0, so this range admits exactly one version.
     */
    public static final String FUSE_SDK_MAX_SUPPORTED_VERSION = "6.2.0";

    static {
        byte[] encoded = {45, -100, 121, 38, -7, 7, -3, 6, -2, 5, -1, 5, -6, 6, -2, 4};
    }
}
