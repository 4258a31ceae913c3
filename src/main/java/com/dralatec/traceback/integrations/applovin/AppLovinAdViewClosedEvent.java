/*
 * Relays a local dialog-close event to AppLovinIntegration.onDialogClosed with the JSON wrapper
 * and the WebView at argument position 0. The integration is fixed at construction.
 */
package com.dralatec.traceback.integrations.applovin;

import android.webkit.WebView;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class AppLovinAdViewClosedEvent extends LocalEvent {
    private AppLovinIntegration integration;
    AppLovinAdViewClosedEvent(AppLovinIntegration integrationParam) {
        this.integration = integrationParam;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onEvent(JSONObject wrapper, Object... args) {
        integration.onDialogClosed(wrapper, (WebView) getParam(0, args));
    }

}
