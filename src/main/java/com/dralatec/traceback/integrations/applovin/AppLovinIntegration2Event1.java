package com.dralatec.traceback.integrations.applovin;

import android.app.Activity;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class AppLovinIntegration2Event1 extends LocalEvent {
    private UpsightAppLovinIntegration integration;
    AppLovinIntegration2Event1(UpsightAppLovinIntegration integrationParam) {
        this.integration = integrationParam;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onEvent(JSONObject wrapper, Object... args) {
        getParam(0, args);
        // Only the Activity at position 1 reaches hookAdViewActivity. A different non-null type
        // throws ClassCastException.
        integration.hookAdViewActivity((Activity) getParam(1, args));
    }
}
