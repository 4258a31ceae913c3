package com.dralatec.traceback.integrations.applovin;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class UpsightAdViewDisplayedExtraEvent extends LocalEvent {
    private UpsightAppLovinIntegration integration;
    UpsightAdViewDisplayedExtraEvent(UpsightAppLovinIntegration integrationParam) {
        this.integration = integrationParam;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onEvent(JSONObject wrapper, Object... args) {
        // Same handler as UpsightInterstitialDisplayedExtraEvent. Only the wrapper is forwarded, and args are
        // ignored.
        integration.handleDisplayedExtra(wrapper);
    }

}
