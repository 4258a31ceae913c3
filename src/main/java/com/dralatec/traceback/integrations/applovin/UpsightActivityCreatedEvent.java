/*
 * Routes an activity-created event to UpsightAppLovinIntegration.hookInterstitialActivity by
 * casting argument position 0 to Activity, and ignores the JSON wrapper. The interstitial
 * displayed events instead read the Activity at position 1.
 */
package com.dralatec.traceback.integrations.applovin;

import android.app.Activity;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class UpsightActivityCreatedEvent extends LocalEvent {
    private UpsightAppLovinIntegration integration;
    UpsightActivityCreatedEvent(UpsightAppLovinIntegration integrationParam) {
        this.integration = integrationParam;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onEvent(JSONObject wrapper, Object... args) {
        integration.hookInterstitialActivity((Activity) getParam(0, args));
    }

}
