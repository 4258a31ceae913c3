/*
 * Adapts the shared WebView ad integration to PublisherAdView ads, which it reports as banners. It
 * locates the ad view above a hosting WebView, reads its ad unit ID, and gets or replaces its
 * AdListener for the superclass's wrapper. The group name passed to super and the log tag are
 * produced by decodeString from two adjacent spans of encodedName.
 */
package com.dralatec.traceback.integrations.admob;

import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.dralatec.traceback.Advertising;

/**
 * Integration for DoubleClick for Publishers AdView ads.
 */

final class PublisherAdViewIntegration extends AdViewIntegration {
    private static final byte[] encodedName = {122, -49, -80, 98, -41, 17, -40, 7, 12, -43, 13, -16, -3, -16, 5, -3, -19, 43, -41, 8, -25, -2, -24, -2, -6, -4, -5, 5, 27, -39, -41, 17, -40, 7, 12, -43, 13, -16, -3, -16, 5, -3, -19, 43, -41, 8, -25, -2, -24, 37, -35, -16, -7, 9, -15, 3, -19};

    private static int toggle=1;
    private static int offset=105;

    /**
     * Constructor
     * Registers itself where needed to capture ad hosting information and click events.
     */
    PublisherAdViewIntegration() {
        // offset is 105, so offset & 7 is 1, and the call becomes decodeString(1, -1, 1). That
        // gives a 35 - 15 = 20 byte name read from encodedName[4] through [22].
        super(decodeString((byte)(offset&7), (byte)-(offset&7), (byte)(offset&7)).intern());
    }

    @Override
    final Advertising.AdType getAdType() {
        return Advertising.AdType.BANNER;
    }

    @Override
    final String getAdViewClassName() { return com.google.android.gms.ads.doubleclick.PublisherAdView.class.getName(); }

    @Override
    final String findAdUnitId(WebView webView) {
        // findAdView only yields null or a PublisherAdView, so this cast holds.
        PublisherAdView adView = (PublisherAdView) findAdView(webView);
        return adView != null ? adView.getAdUnitId() : null;
    }

    @Override
    final View findAdView(WebView webView) {
        View currentView = webView;
        // The walk ends at the first PublisherAdView ancestor, or with null at a parent that is
        // not a View.
        while (currentView != null && !(PublisherAdView.class.isInstance(currentView))) {
            currentView = currentView.getParent() instanceof View ? (View) currentView.getParent() : null;
        }
        return currentView;
    }

    @Override
    final AdListener getAdListener(View adView) {
        return adView instanceof PublisherAdView ? ((PublisherAdView)adView).getAdListener() : null;
    }

    @Override
    final void setAdListener(View adView, AdListenerWrapper listener) {
        // Any other view type is ignored.
        if (adView instanceof PublisherAdView) {
            ((PublisherAdView)adView).setAdListener(listener);
        }
    }

    @Override
    final String getLogTag() {
        // The arguments 0, 18 and 0 give a 35-byte tag. key starts at 22, so the tag reads
        // encodedName[23] through the last entry, [56], right after the group name's span.
        return decodeString((short)0, (byte)18, (byte)0).intern();
    }

    /**
     * The length is 35 - add3*15, the start value is 83 - add*18, and each later byte subtracts
     * the next entry and then 6, with wrap on the byte cast.
     */
    private static String decodeString(short add, byte add2, byte add3) {
        byte[] string = new byte[35-add3*15];
        int max = string.length-1;
        byte[] b = encodedName;
        int key = add2+4;
        int pos = 0;
        int addition = 83 - add*18;
        while (true) {
            string[pos] = (byte)addition;
            // pos is compared before it is incremented, so the loop stops right after filling the
            // last slot and reads one table entry fewer than the length.
            if (pos++ == max) break;
            addition = addition - b[++key];
            if ((toggle + 97) % 2 != 0) {}
            addition -= 6;
        }
        return new String(string, 0);
    }
}
