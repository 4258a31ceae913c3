// Stand-in for the AdMob SDK class com.google.android.gms.ads.formats.NativeAppInstallAdView: a native
// ad view and its asset views.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;

/**
 * Every asset-view getter returns null in this stub, as nothing sets the fields, unlike the SDK,
 * whose setters fill them.
 */
public final class NativeAppInstallAdView extends NativeAdView {

    private View callToActionView;
    private View bodyView;
    private View headlineView;
    private View iconView;
    private View imageView;
    private View mediaView;
    private View priceView;
    private View storeView;
    private View starRatingView;

    public NativeAppInstallAdView(Context context) {
        super(context);
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public View getBodyView() {
        return bodyView;
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public View getIconView() {
        return iconView;
    }

    public View getImageView() {
        return imageView;
    }

    public View getMediaView() {
        return mediaView;
    }

    public View getPriceView() {
        return priceView;
    }

    public View getStoreView() {
        return storeView;
    }

    public View getStarRatingView() {
        return starRatingView;
    }
}
