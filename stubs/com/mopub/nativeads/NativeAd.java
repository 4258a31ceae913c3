// Stand-in for the MoPub SDK class com.mopub.nativeads.NativeAd: only what the integration uses.
package com.mopub.nativeads;

import android.view.View;

import java.util.Set;

public class NativeAd {

    public interface Listener {
        void onImpression();

        void onClick();
    }

    private final String adUnitId;
    private final BaseNativeAd baseNativeAd;
    private final Set<String> impressionTrackers;
    private final Set<String> clickTrackers;
    private Listener listener;

    public NativeAd(String adUnitId, BaseNativeAd baseNativeAd, Set<String> impressionTrackers, Set<String> clickTrackers) {
        this.adUnitId = adUnitId;
        this.baseNativeAd = baseNativeAd;
        this.impressionTrackers = impressionTrackers;
        this.clickTrackers = clickTrackers;
        baseNativeAd.setNativeEventListener(new EventListener(this));
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public BaseNativeAd getBaseNativeAd() {
        return baseNativeAd;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    // Registers this ad for the view in the view helper's map.
    public void prepare(View view) {
        NativeAdViewHelper.register(view, this);
    }

    // The base ad's listener: passes its events on to the app's listener.
    private static final class EventListener implements BaseNativeAd.NativeEventListener {
        private final NativeAd nativeAd;

        EventListener(NativeAd nativeAd) {
            this.nativeAd = nativeAd;
        }

        @Override
        public void onAdImpressed() {
            if (nativeAd.listener != null) {
                nativeAd.listener.onImpression();
            }
        }

        @Override
        public void onAdClicked() {
            if (nativeAd.listener != null) {
                nativeAd.listener.onClick();
            }
        }
    }
}
