// Stand-in for the AdMob SDK class com.google.android.gms.ads.formats.NativeAdView: the app's view
// that holds the asset views of one native ad.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {

    public NativeAdView(Context context) {
        super(context);
    }
}
