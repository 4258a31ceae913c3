package com.dralatec.traceback.integrations.applovin;

import android.webkit.WebView;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class AppLovinBannerDisplayedEvent extends LocalEvent {
    private AppLovinIntegration integration;
    AppLovinBannerDisplayedEvent(AppLovinIntegration integrationParam) {
        this.integration = integrationParam;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onEvent(JSONObject wrapper, Object... args) {
        // A banner display carries only the WebView at position 0, unlike the dialog display event
        // with two views.
        integration.onBannerDisplayed(wrapper, (WebView) getParam(0, args));
    }

}
