package com.dralatec.traceback.integrations.applovin;

import android.app.Activity;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class UpsightInterstitialDisplayedEvent extends LocalEvent {
    private UpsightAppLovinIntegration integration;
    UpsightInterstitialDisplayedEvent(UpsightAppLovinIntegration integrationParam) {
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
