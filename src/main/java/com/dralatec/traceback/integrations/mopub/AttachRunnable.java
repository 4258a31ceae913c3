/*
 * Holds an integration and a base native ad so that a later main-thread post can have the
 * integration wrap that ad's event listener.
 */
package com.dralatec.traceback.integrations.mopub;

import com.mopub.nativeads.BaseNativeAd;
import com.dralatec.traceback.SafeRunnable;

final class AttachRunnable extends SafeRunnable {
    private NativeAdIntegration owner;
    private BaseNativeAd ad;

    AttachRunnable(NativeAdIntegration owner, BaseNativeAd ad) {
        this.owner = owner;
        this.ad = ad;
    }

    @Override
    public final void safeRun() {
        owner.attachListener(ad);
    }
}
