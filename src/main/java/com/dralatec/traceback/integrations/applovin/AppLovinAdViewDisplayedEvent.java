/*
 * Forwards a dialog-display event to AppLovinIntegration.onDialogDisplayed with the JSON wrapper,
 * the WebView at argument position 0 and the base SDK AppLovinAdView at position 1. Both views are
 * required in that order.
 */
package com.dralatec.traceback.integrations.applovin;

import android.webkit.WebView;

import com.applovin.adview.AppLovinAdView;
import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class AppLovinAdViewDisplayedEvent extends LocalEvent {
    private AppLovinIntegration integration;
    AppLovinAdViewDisplayedEvent(AppLovinIntegration integrationParam) {
        this.integration = integrationParam;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onEvent(JSONObject wrapper, Object... args) {
        integration.onDialogDisplayed(wrapper, (WebView) getParam(0, args), (AppLovinAdView) getParam(1, args));
    }

}
