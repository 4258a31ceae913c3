package com.dralatec.traceback.integrations.applovin;

import android.app.Activity;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

/**
 * Forwards the activity display event. The Activity is read from position 1 of args, not position
 * 0.
 */
final class AppLovinInterstitialDisplayedEvent extends LocalEvent {
    private AppLovinIntegration integration;
    AppLovinInterstitialDisplayedEvent(AppLovinIntegration integrationParam) {
        this.integration = integrationParam;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onEvent(JSONObject wrapper, Object... args) {
        integration.hookAdViewActivity((Activity) getParam(1, args));
    }
}
