// Stand-in for the AdMob SDK class com.google.android.gms.ads.formats.NativeContentAdView: a native
// ad view and its asset views.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;

/**
 * Nothing sets the asset fields, so every getter returns null, unlike AdMob, which returns the
 * registered views.
 */
public final class NativeContentAdView extends NativeAdView {

    private View callToActionView;
    private View bodyView;
    private View headlineView;
    private View logoView;
    private View imageView;
    private View advertiserView;
    private View mediaView;

    public NativeContentAdView(Context context) {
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

    public View getLogoView() {
        return logoView;
    }

    public View getImageView() {
        return imageView;
    }

    public View getAdvertiserView() {
        return advertiserView;
    }

    public View getMediaView() {
        return mediaView;
    }
}
