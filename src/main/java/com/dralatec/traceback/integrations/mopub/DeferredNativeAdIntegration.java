package com.dralatec.traceback.integrations.mopub;

import android.os.Handler;
import android.os.Looper;

final class DeferredNativeAdIntegration extends NativeAdIntegration {

    /**
     * The hook runs later on the main looper, so it is not yet in place when the constructor
     * returns.
     */
    DeferredNativeAdIntegration() {
        // hooks the view helper's map on the main thread
        new Handler(Looper.getMainLooper()).post(new MapHookRunnable(this));
    }
}
