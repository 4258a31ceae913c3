package com.dralatec.traceback.integrations.applovin;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class AppLovinInterstitialClickedEvent extends LocalEvent {
    private AppLovinIntegration integration;
    AppLovinInterstitialClickedEvent(AppLovinIntegration integrationParam) {
        this.integration = integrationParam;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onEvent(JSONObject wrapper, Object... args) {
        // The interstitial click reads only the JSON wrapper. The event args are not consulted at
        // all.
        integration.onInterstitialClicked(wrapper);
    }

}
