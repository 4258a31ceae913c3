package com.dralatec.traceback.integrations.applovin;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class AppLovinInterstitialDisplayedExtraEvent extends LocalEvent {
    private AppLovinIntegration integration;
    AppLovinInterstitialDisplayedExtraEvent(AppLovinIntegration integrationParam) {
        this.integration = integrationParam;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onEvent(JSONObject wrapper, Object... args) {
        // Same handler as AppLovinAdViewDisplayedExtraEvent. Only the JSON wrapper is passed, and args
        // are ignored.
        integration.onDisplayedExtra(wrapper);
    }

}
