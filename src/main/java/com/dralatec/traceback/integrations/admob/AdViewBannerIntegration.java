/*
 * Adapts the shared WebView ad integration to banner AdView ads. It walks up from an ad's WebView
 * to the enclosing AdView, reads that view's ad unit ID, and reads or replaces its AdListener so
 * the superclass can install its wrapper. The group name given to the superclass and the log tag
 * are both built at runtime by decodeString, from separate spans of encodedName.
 */
package com.dralatec.traceback.integrations.admob;

import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.dralatec.traceback.Advertising;

/**
 * Integration for banner AdView ads.
 */
final class AdViewBannerIntegration extends AdViewIntegration {
    private static final byte[] encodedName = {110, -64, 49, -122, 36, -22, 35, -12, -31, 32, 14, 1, -8, 14, -3, 1, -1, 0, -10, -32, 34, 36, -22, 35, -12, -31, 32, 14, 1, -8, 14, -37, 30, 11, 2, -14, 10, -8, 14};

    /**
     * Constructor
     * Registers itself where needed to capture ad hosting information and click events.
     */
    AdViewBannerIntegration() {
        // The name is built inside the argument because the superclass constructor registers its
        // display and click events under it. Indexes 17 and 11 give version 0, arraysize 1 and
        // salt 1, so the name has 11 bytes taken from encodedName[4] through [13].
        super(decodeString((byte)encodedName[17], (short)encodedName[11], (byte)encodedName[11]).intern());
    }

    @Override
    final Advertising.AdType getAdType() { return Advertising.AdType.BANNER;
    }

    @Override
    final String getAdViewClassName() { return com.google.android.gms.ads.AdView.class.getName(); }

    @Override
    final String findAdUnitId(WebView webView) {
        // The cast holds because findAdView returns either null or an AdView.
        AdView adView = (AdView) findAdView(webView);
        return adView != null ? adView.getAdUnitId() : null;
    }

    @Override
    final View findAdView(WebView webView) {
        View currentView = webView;
        // Stops at the first AdView ancestor, or yields null once a parent isn't a View, as at the
        // view root.
        while (currentView != null && !(AdView.class.isInstance(currentView))) {
            currentView = currentView.getParent() instanceof View ? (View) currentView.getParent() : null;
        }
        return currentView;
    }

    @Override
    final AdListener getAdListener(View adView) {
        return adView instanceof AdView ? ((AdView)adView).getAdListener() : null;
    }

    @Override
    final void setAdListener(View adView, AdListenerWrapper wrapper) {
        // Views of any other type are left untouched.
        if (adView instanceof AdView) {
            ((AdView)adView).setAdListener(wrapper);
        }
    }

    @Override
    final String getLogTag() {
        // The arguments become version 1 with arraysize and salt 0, giving 26 bytes from
        // encodedName[14] through the last entry, [38].
        return decodeString((byte)encodedName[11], (short)encodedName[17], (byte)encodedName[17]).intern();
    }

    /**
     * key is incremented before each write. Each byte after the first adds the entry at key, minus
     * 1, to the running value, so values wrap to 8 bits when cast. The string(byte[], int)
     * constructor with 0 maps each byte to a char from 0 to 255.
     */
    private static String decodeString(short version, short arraysize, short salt) {
        int addition=83-salt*18;
        byte[] b=encodedName;
        int key=13-arraysize*10;
        byte[] text=new byte[11+15*version];
        int pos=-1;
        int max=text.length-1;
        while (true) {
            ++key;
            text[++pos]=(byte)addition;
            if (pos==max)
                break;
            addition=addition+b[key]-1;
        }
        return new String(text, 0);
    }
}
