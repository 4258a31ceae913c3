/*
 * Checks that the UnityAdsIntegration loaded at start answers its name and versions, and that its
 * WebViewAppWrapper passes web-view messages to a plain IUnityAdsListener. sendAll sends six
 * messages; the two with no matching plain-listener method are expected to be dropped, and a null
 * listener must not throw. Each change of listener is followed by wrapListener before messages are
 * sent.
 */
package com.dralatec.traceback.integrations.unityads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.text.TextUtils;

import com.dralatec.traceback.TracebackListener;
import com.dralatec.traceback.adevents.ActivityProvider;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.webview.WebViewApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityAdsIntegrationTest {

    /**
     * JUnit builds a new test instance per test, so heard starts empty each time.
     */
    private final List<String> heard = new ArrayList<String>();

    // the one this test's app start loaded (the list keeps those of earlier tests in this JVM)
    private static UnityAdsIntegration loaded() {
        UnityAdsIntegration found = null;
        for (TracebackListener integration : ActivityProvider.getInstance().getIntegrations()) {
            if (integration instanceof UnityAdsIntegration) {
                found = (UnityAdsIntegration) integration;
            }
        }
        // Null when none was loaded; the first test asserts it is present.
        return found;
    }

    @Test
    public void loadedAtStartAndAnswersItsNameAndVersions() {
        UnityAdsIntegration integration = loaded();
        assertNotNull(integration);
        assertFalse(TextUtils.isEmpty(integration.getListenerName()));
        assertFalse(TextUtils.isEmpty(integration.getListenerVersion()));
        assertFalse(TextUtils.isEmpty(integration.getMinSdkVersion()));
        assertFalse(TextUtils.isEmpty(integration.getMaxSdkVersion()));
        assertFalse(TextUtils.isEmpty(integration.getSdkVersion()));
    }

    @Test
    public void aPlainListenerGetsItsCallbacksAndNoListenerIsNoError() throws Exception {
        UnityAdsIntegration integration = loaded();
        UnityAds.setListener(new IUnityAdsListener() {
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
        });
        integration.wrapListener();
        sendAll(new WebViewAppWrapper(integration, new WebViewApp()));
        // click and placement state have nowhere to go in a plain listener
        assertEquals("[ready rewarded, start rewarded, finish rewarded SKIPPED, error INTERNAL_ERROR gone]",
                heard.toString());

        UnityAds.setListener(null);
        integration.wrapListener();
        sendAll(new WebViewAppWrapper(integration, new WebViewApp()));
        // Still four: with no listener set, the second round reaches nobody and throws nothing.
        assertEquals(4, heard.size());
    }

    private static void sendAll(WebViewApp app) throws Exception {
        // Each message is a name plus a JSON object of parameters, the form the wrapper receives
        // through onMessage.
        app.onMessage("ready", new JSONObject().put("placementId", "rewarded"));
        app.onMessage("start", new JSONObject().put("placementId", "rewarded"));
        app.onMessage("finish", new JSONObject().put("placementId", "rewarded").put("finishState", "SKIPPED"));
        app.onMessage("error", new JSONObject().put("error", "INTERNAL_ERROR").put("message", "gone"));
        app.onMessage("click", new JSONObject().put("placementId", "rewarded"));
        app.onMessage("placementState", new JSONObject().put("placementId", "rewarded")
                .put("oldState", "READY").put("newState", "NOT_AVAILABLE"));
    }
}
