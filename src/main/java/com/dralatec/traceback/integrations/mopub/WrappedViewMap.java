package com.dralatec.traceback.integrations.mopub;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mopub.nativeads.NativeAd;

import java.util.WeakHashMap;

final class WrappedViewMap extends WeakHashMap {
    private MapHookRunnable owner;

    WrappedViewMap(MapHookRunnable owner, WeakHashMap map) {
        super(map);
        this.owner = owner;
    }

    /**
     * Every view-to-ad registration passes here. Keys must be Views and values NativeAds, or the
     * casts throw.
     */
    @Override
    public final Object put(Object key, Object value) {
        View view = (View) key;
        NativeAd nativeAd = (NativeAd) value;
        // A null ad attaches nothing but is still stored. owner is still null while super(map)
        // copies the old map's entries through here; those are stored without attaching.
        if (nativeAd != null && owner != null) {
            // Attaching is posted rather than run inline, so it happens after this put has
            // returned.
            new Handler(Looper.getMainLooper()).post(new AttachRunnable(owner.integration, nativeAd.getBaseNativeAd()));
        }
        return super.put(view, nativeAd);
    }
}
