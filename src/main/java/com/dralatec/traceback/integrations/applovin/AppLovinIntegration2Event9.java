package com.dralatec.traceback.integrations.applovin;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class AppLovinIntegration2Event9 extends LocalEvent {
    private UpsightAppLovinIntegration integration;
    AppLovinIntegration2Event9(UpsightAppLovinIntegration integrationParam) {
        this.integration = integrationParam;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onEvent(JSONObject wrapper, Object... args) {
        // Same handler as AppLovinIntegration2Event4. Only the wrapper is forwarded, and args are
        // ignored.
        integration.handleDisplayedExtra(wrapper);
    }

}
