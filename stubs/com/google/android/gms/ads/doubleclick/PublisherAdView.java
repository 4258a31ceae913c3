// Stand-in for the AdMob SDK class com.google.android.gms.ads.doubleclick.PublisherAdView:
// a view that shows one ad and keeps its ad unit and AdListener.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;

public class PublisherAdView extends FrameLayout {

    private final String adUnitId;
    private AdListener adListener;

    public PublisherAdView(Context context, String adUnitId) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }
}
