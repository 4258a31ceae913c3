// Stand-in for the MoPub SDK class com.mopub.nativeads.BaseNativeAd: only what the integration uses.
package com.mopub.nativeads;

import java.util.HashSet;
import java.util.Set;

/**
 * Concrete here, unlike MoPub's abstract class; reported impressions and clicks go to the
 * listener, if one is set.
 */
public class BaseNativeAd {

    public interface NativeEventListener {
        void onAdImpressed();

        void onAdClicked();
    }

    private final Set<String> impressionTrackers = new HashSet<String>();
    private NativeEventListener nativeEventListener;

    public void setNativeEventListener(NativeEventListener nativeEventListener) {
        this.nativeEventListener = nativeEventListener;
    }

    public void addImpressionTracker(String url) {
        impressionTrackers.add(url);
    }

    public void reportImpression() {
        if (nativeEventListener != null) {
            nativeEventListener.onAdImpressed();
        }
    }

    public void reportClick() {
        if (nativeEventListener != null) {
            nativeEventListener.onAdClicked();
        }
    }
}
