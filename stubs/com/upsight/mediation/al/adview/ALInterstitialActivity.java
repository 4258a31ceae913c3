// Stand-in for the alternative ad SDK class com.upsight.mediation.al.adview.ALInterstitialActivity.
package com.upsight.mediation.al.adview;

import android.app.Activity;
import android.os.Bundle;

import com.upsight.mediation.al.sdk.AppLovinAd;
import com.upsight.mediation.al.sdk.AppLovinAdRewardListener;

import java.util.Map;

public class ALInterstitialActivity extends Activity {
    private final AppLovinInterstitialAdDialog dialog = new AppLovinInterstitialAdDialog();
    private AppLovinAdView adView;
    private AppLovinAdRewardListener adRewardListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Made before super.onCreate, so the view is there when the created callbacks run.
        adView = new AppLovinAdView(this);
        super.onCreate(savedInstanceState);
        setContentView(adView);
    }

    public AppLovinInterstitialAdDialog getDialog() {
        return dialog;
    }

    public AppLovinAdView getAdView() {
        return adView;
    }

    // Tells the reward listener that the reward was verified.
    public void verifyReward(AppLovinAd ad, Map response) {
        if (adRewardListener != null) {
            adRewardListener.userRewardVerified(ad, response);
        }
    }
}
