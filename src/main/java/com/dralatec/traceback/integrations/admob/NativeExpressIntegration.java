/*
 * Adapts the shared WebView ad integration to NativeExpressAdView ads. It finds the enclosing ad
 * view by walking up the parents of the hosting WebView, then reads the ad unit ID and gets or
 * sets the AdListener that the superclass wraps. The group name passed to super and the log tag
 * come from decodeString, which uses separate spans of encodedName.
 */
package com.dralatec.traceback.integrations.admob;

import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.NativeExpressAdView;
import com.dralatec.traceback.Advertising;

/**
 * Integration for Native Express AdView ads.
 */
final class NativeExpressIntegration extends AdViewIntegration {

    private static final byte[] encodedName = {65, 109, -61, -97, 29, -29, 28, -19, -26, 13, 13, -17, 7, -23, -38, 45, -14, -4, -19, 8, -6, -10, -6, -8, -7, -17, -39, 27, 29, -29, 28, -19, -26, 13, 13, -17, 7, -23, -38, 45, -14, -4, -19, 8, -6, -45, 23, 4, -5, -21, 3, -15, 7};

    private static int offset=117;

    /**
     * Constructor
     * Registers itself where needed to capture ad hosting information and click events.
     */
    NativeExpressIntegration() {
        // With step 0 and both offsets 1, the group name is 18 bytes long and reads encodedName[4]
        // through [20]. The superclass keys its event registrations on this name.
        super(decodeString((byte)0, 1, 1).intern());
    }

    @Override
    final Advertising.AdType getAdType() {
        return Advertising.AdType.NATIVE_HTML;
    }

    @Override
    final String getAdViewClassName() { return com.google.android.gms.ads.NativeExpressAdView.class.getName(); }


    @Override
    final String findAdUnitId(WebView webView) {
        // The cast is sound since findAdView returns only null or a NativeExpressAdView.
        NativeExpressAdView adView = (NativeExpressAdView) findAdView(webView);
        return adView != null ? adView.getAdUnitId() : null;
    }

    @Override
    final View findAdView(WebView webView) {
        View currentView = webView;
        // The walk ends at the first matching ancestor, or with null when a parent is not a View.
        while (currentView != null && !(NativeExpressAdView.class.isInstance(currentView))) {
            currentView = currentView.getParent() instanceof View ? (View) currentView.getParent() : null;
        }
        return currentView;
    }

    @Override
    final AdListener getAdListener(View adView) {
        return adView instanceof NativeExpressAdView ? ((NativeExpressAdView)adView).getAdListener() : null;
    }

    @Override
    final void setAdListener(View adView, AdListenerWrapper listener){
        // A view of another type gets no listener.
        if (adView instanceof NativeExpressAdView) {
            ((NativeExpressAdView)adView).setAdListener(listener);
        }
    }

    @Override
    final String getLogTag() {
        // offset is 117, so offset & 3 is 1, giving step 1 and both offsets 0. The tag is then 33
        // bytes, read from encodedName[21] through the last entry, [52].
        int i=(offset&3);
        return decodeString((byte)i,(byte)(i-1),(byte)(i-1)).intern();
    }

    /**
     * The length is 18 + step*15 and the start value is 83 - add*18. key begins at 20 - add2*17
     * and is pre-incremented, and each later byte adds that entry plus 6 before the 8-bit cast.
     */
    private static String decodeString(byte step, int add, int add2) {
        byte[] b = encodedName;
        byte[] string = new byte[18+step*15];
        int pos = -1;
        int max = string.length-1;
        int addition = 83 - add*18;
        int key = 20 - add2*17;
        while (true) {
            string[++pos] = (byte)addition;
            if (pos == max) break;
            addition = addition + b[++key];
            addition += 6;
        }
        return new String(string, 0);
    }
}
