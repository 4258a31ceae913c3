package com.dralatec.traceback.integrations.applovin;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class AppLovinInterstitialClosedEvent extends LocalEvent {
    private AppLovinIntegration integration;
    AppLovinInterstitialClosedEvent(AppLovinIntegration integrationParam) {
        this.integration = integrationParam;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onEvent(JSONObject wrapper, Object... args) {
        // Neither wrapper nor args are passed on. The event only triggers the interstitial
        // close.
        integration.closeCurrentAd();
    }

}
