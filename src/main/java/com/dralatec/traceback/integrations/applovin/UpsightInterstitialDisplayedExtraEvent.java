package com.dralatec.traceback.integrations.applovin;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class UpsightInterstitialDisplayedExtraEvent extends LocalEvent {
    private UpsightAppLovinIntegration integration;
    UpsightInterstitialDisplayedExtraEvent(UpsightAppLovinIntegration integrationParam) {
        this.integration = integrationParam;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onEvent(JSONObject wrapper, Object... args) {
        // Displayed extras use only the JSON wrapper, and the event args are ignored.
        integration.handleDisplayedExtra(wrapper);
    }

}
