package com.dralatec.traceback.integrations.applovin;

import android.webkit.WebView;

import com.dralatec.traceback.LocalEvent;
import com.upsight.mediation.al.adview.AppLovinAdView;

import org.json.JSONObject;

final class UpsightAdViewDisplayedEvent extends LocalEvent {
    private UpsightAppLovinIntegration integration;
    UpsightAdViewDisplayedEvent(UpsightAppLovinIntegration integrationParam) {
        this.integration = integrationParam;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onEvent(JSONObject wrapper, Object... args) {
        // The ad view type comes from the alternative SDK package, not the base AppLovinAdView
        // used by AppLovinAdViewDisplayedEvent.
        integration.handleAdViewDisplayed(wrapper, (WebView) getParam(0, args), (AppLovinAdView) getParam(1, args));
    }

}
