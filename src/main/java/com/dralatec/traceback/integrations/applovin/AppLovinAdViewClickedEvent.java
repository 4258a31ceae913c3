/*
 * Turns a local dialog-click event into a call to AppLovinIntegration.onDialogClicked, passing the
 * JSON wrapper and the WebView read from argument position 0.
 */
package com.dralatec.traceback.integrations.applovin;

import android.webkit.WebView;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class AppLovinAdViewClickedEvent extends LocalEvent {
    private AppLovinIntegration integration;
    AppLovinAdViewClickedEvent(AppLovinIntegration integrationParam) {
        this.integration = integrationParam;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onEvent(JSONObject wrapper, Object... args) {
        // A non-null argument that is not a WebView fails this cast with ClassCastException.
        integration.onDialogClicked(wrapper, (WebView) getParam(0, args));
    }

}
