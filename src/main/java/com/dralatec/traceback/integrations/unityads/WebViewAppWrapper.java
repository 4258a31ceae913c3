/*
 * Takes the place of Unity's current WebViewApp once the integration's frame listener finds it.
 * Every message the web view sends passes through here: the integration's parseConfig reads it
 * first, for the placements' ad types or the ad's package, and then the wrapped app handles it as
 * before, so the app's own UnityAds listener still gets its callbacks.
 */
package com.dralatec.traceback.integrations.unityads;

import com.unity3d.ads.webview.WebViewApp;

import org.json.JSONObject;

final class WebViewAppWrapper extends WebViewApp {

    private final UnityAdsIntegration integration;
    private final WebViewApp app;

    WebViewAppWrapper(UnityAdsIntegration integration, WebViewApp app)
    {
        this.integration = integration;
        this.app = app;
    }

    @Override
    public void onMessage(String event, JSONObject data)
    {
        integration.parseConfig(data);
        app.onMessage(event, data);
    }
}
