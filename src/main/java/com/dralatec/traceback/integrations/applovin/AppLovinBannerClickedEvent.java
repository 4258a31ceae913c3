package com.dralatec.traceback.integrations.applovin;

import android.webkit.WebView;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class AppLovinBannerClickedEvent extends LocalEvent {
    private AppLovinIntegration integration;
    AppLovinBannerClickedEvent(AppLovinIntegration integrationParam) {
        this.integration = integrationParam;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onEvent(JSONObject wrapper, Object... args) {
        // A banner click takes only the WebView at position 0, with no ad view.
        integration.onBannerClicked(wrapper, (WebView) getParam(0, args));
    }

}
