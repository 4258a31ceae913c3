package com.dralatec.traceback.integrations.applovin;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class AppLovinIntegrationEvent6 extends LocalEvent {
    private AppLovinIntegration integration;
    AppLovinIntegrationEvent6(AppLovinIntegration integrationParam) {
        this.integration = integrationParam;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onEvent(JSONObject wrapper, Object... args) {
        // Same handler as AppLovinIntegrationEvent11. Only the JSON wrapper is passed, and args
        // are ignored.
        integration.onDisplayedExtra(wrapper);
    }

}
