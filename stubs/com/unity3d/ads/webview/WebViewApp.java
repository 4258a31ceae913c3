// Stand-in for the Unity Ads SDK class com.unity3d.ads.webview.WebViewApp: the app that runs the
// ads' web view. It keeps the current app and turns the messages the web view sends into calls
// of the UnityAds listener.
package com.unity3d.ads.webview;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import org.json.JSONObject;

public class WebViewApp {

    private static WebViewApp currentApp;

    public static WebViewApp getCurrentApp() {
        return currentApp;
    }

    public static void setCurrentApp(WebViewApp app) {
        currentApp = app;
    }

    /**
     * A message from the web view: "ready", "start", "finish", "error", "click" or
     * "placementState", with the placement under "placementId" and, as the event needs them,
     * "finishState", "error" and "message", or "oldState" and "newState" (names of the UnityAds
     * enums). Other messages, such as the web view's configuration, call nothing.
     */
    public void onMessage(String event, JSONObject data) {
        IUnityAdsListener listener = UnityAds.getListener();
        if (listener == null) {
            return;
        }
        String placementId = data.optString("placementId", null);
        switch (event) {
            case "ready":
                listener.onUnityAdsReady(placementId);
                break;
            case "start":
                listener.onUnityAdsStart(placementId);
                break;
            case "finish":
                listener.onUnityAdsFinish(placementId, UnityAds.FinishState.valueOf(data.optString("finishState")));
                break;
            case "error":
                listener.onUnityAdsError(UnityAds.UnityAdsError.valueOf(data.optString("error")), data.optString("message", null));
                break;
            case "click":
                if (listener instanceof IUnityAdsExtendedListener) {
                    ((IUnityAdsExtendedListener) listener).onUnityAdsClick(placementId);
                }
                break;
            case "placementState":
                if (listener instanceof IUnityAdsExtendedListener) {
                    ((IUnityAdsExtendedListener) listener).onUnityAdsPlacementStateChanged(placementId,
                            UnityAds.PlacementState.valueOf(data.optString("oldState")),
                            UnityAds.PlacementState.valueOf(data.optString("newState")));
                }
                break;
            default:
                break;
        }
    }
}
