// Stand-in for the MoPub SDK's package-private view helper of com.mopub.nativeads, with its static view map.
package com.mopub.nativeads;

import android.view.View;

import java.util.WeakHashMap;

final class NativeAdViewHelper {
    // Not final: the map can be replaced, and each registration goes through the current one.
    private static WeakHashMap<View, NativeAd> nativeAdMap = new WeakHashMap<View, NativeAd>();

    static void register(View view, NativeAd nativeAd) {
        nativeAdMap.put(view, nativeAd);
    }
}
