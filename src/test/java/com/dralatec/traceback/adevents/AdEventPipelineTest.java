/*
 * Posts display and close events through LocalEventManager and checks that they reach the app's
 * AdListener. The posted JSON objects also come back with an advertiser id and its type added. On
 * display the id is taken from the store URL's id parameter, and on close from the destination
 * URL's domain. An id already present in the event is kept.
 */
package com.dralatec.traceback.adevents;

import static org.junit.Assert.assertEquals;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdEventPipelineTest {

    /**
     * Each listener callback is recorded as one "kind integration type" string.
     */
    private final List<String> calls = new ArrayList<String>();

    @Test
    public void displayAndCloseReachTheAppsListenerWithTheAdvertiser() throws Exception {
        ActivityProvider.getInstance().getAdEventTracker().setAdListener(new AdListener() {
            @Override
            public void adDisplayed(String integration, Advertising.AdType adType) {
                calls.add("displayed " + integration + " " + adType);
            }

            @Override
            public void adClosed(String integration, Advertising.AdType adType) {
                calls.add("closed " + integration + " " + adType);
            }
        });
        // The ad type travels as its integer value and reaches the listener as the enum, printed
        // as INTERSTITIAL.
        int interstitial = Advertising.AdType.INTERSTITIAL.getValue();
        // The final store URL's id parameter, com.example.game, becomes the advertiser id with
        // type PACKAGE_NAME; hl plays no part.
        JSONObject display = new JSONObject().put(LocalEventConsts.EVENT_KEY_INTEGRATION, "TestAds")
                .put(LocalEventConsts.EVENT_KEY_AD_TYPE, interstitial).put(LocalEventConsts.EVENT_KEY_AD_HASH, "a1")
                .put(LocalEventConsts.EVENT_KEY_FINAL_URL,
                        "https://play.google.com/store/apps/details?id=com.example.game&hl=en");
        LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, display);
        JSONObject close = new JSONObject().put(LocalEventConsts.EVENT_KEY_INTEGRATION, "TestAds")
                .put(LocalEventConsts.EVENT_KEY_AD_TYPE, interstitial).put(LocalEventConsts.EVENT_KEY_AD_HASH, "a1")
                .put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, "https://www.example.org/offer?x=1");
        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, close);

        assertEquals("[displayed TestAds INTERSTITIAL, closed TestAds INTERSTITIAL]", calls.toString());
        // These checks read the very objects that were posted, so the results are written into the
        // caller's JSON.
        assertEquals("com.example.game", display.getString(LocalEventConsts.EVENT_KEY_ADVERTISER_ID));
        assertEquals(Advertising.AdvertiserIdType.PACKAGE_NAME.getValue(),
                display.getInt(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE));
        assertEquals("example.org", close.getString(LocalEventConsts.EVENT_KEY_ADVERTISER_ID));
        assertEquals(Advertising.AdvertiserIdType.DOMAIN.getValue(),
                close.getInt(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE));
    }

    @Test
    public void anAdvertiserAlreadyGivenIsKept() throws Exception {
        // The market URL's id would give com.example.other, but the id already given stays.
        JSONObject display = new JSONObject().put(LocalEventConsts.EVENT_KEY_AD_HASH, "b2")
                .put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, "given")
                .put(LocalEventConsts.EVENT_KEY_FINAL_URL, "market://details?id=com.example.other");
        LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, display);
        assertEquals("given", display.getString(LocalEventConsts.EVENT_KEY_ADVERTISER_ID));
    }
}
