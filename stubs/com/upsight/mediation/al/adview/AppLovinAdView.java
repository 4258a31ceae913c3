// Stand-in for the alternative ad SDK class com.upsight.mediation.al.adview.AppLovinAdView.
package com.upsight.mediation.al.adview;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Owns one controller, made with the view.
 */
public class AppLovinAdView extends FrameLayout {
    private final AdViewController adViewController = new AdViewController();

    public AppLovinAdView(Context context) {
        super(context);
    }

    public AdViewController getAdViewController() {
        return adViewController;
    }
}
