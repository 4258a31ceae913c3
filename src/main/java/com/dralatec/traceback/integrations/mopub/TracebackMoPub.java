package com.dralatec.traceback.integrations.mopub;

/**
 * Traceback integration for the MoPub SDK.
 */
public final class TracebackMoPub extends MoPubListener {

    /**
     * Traceback integration version.
     */
    public static final String INTEGRATION_VERSION = MoPubListener.INTEGRATION_VERSION;

    /**
     * SDK min and max values for this Integration version.
     */
    public static final String SDK_MIN_SUPPORTED_VERSION = MoPubListener.SDK_MIN_SUPPORTED_VERSION;
    /**
     * These are copied once, when this class is initialized; MoPubListener is initialized first as
     * the superclass, so the values are already decoded.
     */
    public static final String SDK_MAX_SUPPORTED_VERSION = MoPubListener.SDK_MAX_SUPPORTED_VERSION;

    /**
     * Checks whether this integration supports the given object.
     *
     * @param activity the object to check
     *
     * @return whether the object is supported
     */
    public static boolean isSupported(Object activity) {
        // Delegates entirely to AdIntegrationChecker, so no MoPubListener instance or initialize()
        // call is needed.
        return AdIntegrationChecker.isSupported(activity);
    }
}
