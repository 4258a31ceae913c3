package com.dralatec.traceback.integrations.mopub;

import com.mopub.nativeads.NativeAd;

/**
 * Created together with the native integration. Its class is also the lock NativeAdIntegration
 * holds while it reads the base ad's tracker set.
 */
final class AdIntegrationChecker {

    /**
     * Only native ads are supported: the ads whose event listener NativeAdIntegration wraps.
     */
    static boolean isSupported(Object activity) {
        return activity instanceof NativeAd;
    }
}
