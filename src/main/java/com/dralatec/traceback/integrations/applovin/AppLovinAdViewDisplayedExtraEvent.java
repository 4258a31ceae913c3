package com.dralatec.traceback.integrations.applovin;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class AppLovinAdViewDisplayedExtraEvent extends LocalEvent {
    private AppLovinIntegration integration;
    AppLovinAdViewDisplayedExtraEvent(AppLovinIntegration integrationParam) {
        this.integration = integrationParam;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onEvent(JSONObject wrapper, Object... args) {
        // Only the JSON wrapper is forwarded, so displayed extras ignore args entirely.
        integration.onDisplayedExtra(wrapper);
    }

}
