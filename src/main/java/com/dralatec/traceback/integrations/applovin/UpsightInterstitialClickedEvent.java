package com.dralatec.traceback.integrations.applovin;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class UpsightInterstitialClickedEvent extends LocalEvent {
    private UpsightAppLovinIntegration integration;
    UpsightInterstitialClickedEvent(UpsightAppLovinIntegration integrationParam) {
        this.integration = integrationParam;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onEvent(JSONObject wrapper, Object... args) {
        // The interstitial click for the alternative SDK reads only the JSON wrapper, never the
        // event args.
        integration.handleInterstitialClicked(wrapper);
    }

}
