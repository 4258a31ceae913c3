/*
 * Checks that, once the SDK has started, the integration replaces the current WebViewApp with a
 * WebViewAppWrapper exactly once and swaps the UnityAds listener, while the app's own listener
 * still hears every callback. The app listener is set first, then a plain WebViewApp. Idling the
 * main looper lets the frame dispatcher tick, and the current app is then checked for the wrapper.
 * Messages sent through the wrapper's onMessage must reach parseConfig and then the app listener,
 * in order. A later plain app, idled the same way, must stay unwrapped. The static current app and
 * the heard list are the shared state.
 */
package com.dralatec.traceback.integrations.unityads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;
import com.unity3d.ads.webview.WebViewApp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Alone in its class: it needs the SDK's frame dispatcher, which starts ticking with the app's
 * start (the integration's frame listener) in a fresh JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewAppWrapperTest {

    /**
     * Each callback is written here as one line of text in arrival order, so a single toString
     * comparison checks both the content and the order.
     */
    private final List<String> heard = new ArrayList<String>();

    /**
     * put returns the same object, so callers chain further fields onto this payload, as in the
     * finish and placementState messages.
     */
    private static JSONObject placement(String placementId) throws Exception {
        return new JSONObject().put("placementId", placementId);
    }

    @Test
    public void theCurrentAppIsWrappedOnceAndTheAppsListenerStillHearsEveryCallback() throws Exception {
        // what the app and the Unity Ads SDK do after the SDK's start
        IUnityAdsExtendedListener appListener = new IUnityAdsExtendedListener() {
            @Override
            public void onUnityAdsReady(String placementId) {
                heard.add("ready " + placementId);
            }

            @Override
            public void onUnityAdsStart(String placementId) {
                heard.add("start " + placementId);
            }

            @Override
            public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
                heard.add("finish " + placementId + " " + finishState);
            }

            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
                heard.add("error " + error + " " + message);
            }

            @Override
            public void onUnityAdsClick(String placementId) {
                heard.add("click " + placementId);
            }

            @Override
            public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState,
                    UnityAds.PlacementState newState) {
                heard.add("state " + placementId + " " + oldState + " " + newState);
            }
        };
        // The app's own listener goes in first; after wrapping, getListener must no longer return
        // it.
        UnityAds.setListener(appListener);
        WebViewApp.setCurrentApp(new WebViewApp());
        // The wrapping is only looked for after 100 ms of main-looper time, so the frame
        // dispatcher has ticked at least once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        WebViewApp current = WebViewApp.getCurrentApp();
        assertTrue(current instanceof WebViewAppWrapper);
        assertNotSame(appListener, UnityAds.getListener());

        // a message the web view sends reaches parseConfig first
        final int[] configReads = {0};
        // The anonymous subclass counts has() calls, so any read of the config by parseConfig
        // shows up without the test naming the keys it reads.
        current.onMessage("config", new JSONObject() {
            @Override
            public boolean has(String name) {
                configReads[0]++;
                return super.has(name);
            }
        });
        assertTrue(configReads[0] > 0);

        current.onMessage("ready", placement("video"));
        current.onMessage("start", placement("video"));
        current.onMessage("finish", placement("video").put("finishState", "COMPLETED"));
        current.onMessage("error", new JSONObject().put("error", "SHOW_ERROR").put("message", "no fill"));
        current.onMessage("click", placement("video"));
        current.onMessage("placementState", placement("video").put("oldState", "WAITING").put("newState", "READY"));
        // Enum fields arrive as strings and are heard as enum names, e.g. finishState "COMPLETED"
        // becomes "finish video COMPLETED".
        assertEquals("[ready video, start video, finish video COMPLETED, error SHOW_ERROR no fill, click video,"
                + " state video WAITING READY]", heard.toString());

        // the frame listener removed itself: a later app is left as it is
        WebViewApp later = new WebViewApp();
        WebViewApp.setCurrentApp(later);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Same object back after the same idle time shows the wrapping happened once and did not
        // repeat.
        assertSame(later, WebViewApp.getCurrentApp());
    }
}
