package com.dralatec.traceback.integrations.applovin;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class UpsightInterstitialClosedEvent extends LocalEvent {
    private UpsightAppLovinIntegration integration;
    UpsightInterstitialClosedEvent(UpsightAppLovinIntegration integrationParam) {
        this.integration = integrationParam;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onEvent(JSONObject wrapper, Object... args) {
        // Nothing from the event is passed on. It only triggers the interstitial close.
        integration.handleInterstitialClosed();
    }

}
