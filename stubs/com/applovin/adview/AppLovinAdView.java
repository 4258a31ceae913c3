// Stand-in for the ad SDK class com.applovin.adview.AppLovinAdView.
package com.applovin.adview;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A FrameLayout holding one AdViewController, created with it.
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
