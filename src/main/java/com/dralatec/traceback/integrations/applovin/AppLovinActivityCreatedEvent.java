/*
 * Forwards a local activity-created event to AppLovinIntegration.hookInterstitialActivity, passing
 * along the Activity taken from the event arguments.
 */
package com.dralatec.traceback.integrations.applovin;

import android.app.Activity;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

/**
 * In onEvent, a non-null first argument that is not an Activity throws ClassCastException.
 */
final class AppLovinActivityCreatedEvent extends LocalEvent {
    /**
     * Set only in the constructor, and used by onEvent for every event.
     */
    private AppLovinIntegration integration;
    AppLovinActivityCreatedEvent(AppLovinIntegration integrationParam) {
        this.integration = integrationParam;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onEvent(JSONObject wrapper, Object... args) {
        // Expects the Activity at position 0, unlike AppLovinInterstitialDisplayedEvent, which reads it
        // from position 1.
        integration.hookInterstitialActivity((Activity) getParam(0, args));
    }

}
