/*
 * Hands an ad-view close event to UpsightAppLovinIntegration.handleAdViewClosed with the JSON
 * wrapper and the WebView at argument position 0. It is the alternative-SDK counterpart of
 * AppLovinAdViewClosedEvent.
 */
package com.dralatec.traceback.integrations.applovin;

import android.webkit.WebView;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class UpsightAdViewClosedEvent extends LocalEvent {
    private UpsightAppLovinIntegration integration;
    UpsightAdViewClosedEvent(UpsightAppLovinIntegration integrationParam) {
        this.integration = integrationParam;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onEvent(JSONObject wrapper, Object... args) {
        integration.handleAdViewClosed(wrapper, (WebView) getParam(0, args));
    }
}
