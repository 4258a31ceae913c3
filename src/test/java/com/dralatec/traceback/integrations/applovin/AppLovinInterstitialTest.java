/*
 * Drives both AppLovin interstitial activities with Robolectric and checks which ad events the
 * integration posts. Before each test, probes are registered on seven ad events and an AdListener
 * is put on the SDK's tracker. After each test, LocalEventManager's whole private handler map is
 * cleared. Clicks, video start and end, and reward verification are called on each activity's
 * dialog, and the resulting sequence must match, with every event's data naming the ad's hash, ad
 * type and an integration. The last test finds the display handler through TracebackAppLovinTest's
 * helpers and calls it directly, which adds the display, impression-extra and close events and
 * wakes the app's listener.
 */
package com.dralatec.traceback.integrations.applovin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.applovin.adview.AppLovinInterstitialActivity;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdType;
import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.adevents.ActivityProvider;
import com.upsight.mediation.al.adview.ALInterstitialActivity;
import com.upsight.mediation.al.impl.sdk.AppLovinAdImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The interstitial through its activity, for both AppLovin SDKs: the activity-created event makes
 * the integration hook the activity's dialog and reward listeners, and the SDK's callbacks become ad
 * events. The display waits for hookAdViewActivity, whose handler is registered under a hidden
 * name: no display goes out in the app; the last test calls that handler itself.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLovinInterstitialTest {

    /**
     * The events probed; each probe appends the event name and its data to the two lists below.
     */
    private static final String[] AD_EVENTS = {LocalEventConsts.EVENT_AD_DISPLAYED, LocalEventConsts.EVENT_IMP_EXTRA,
            LocalEventConsts.EVENT_AD_CLICKED, LocalEventConsts.EVENT_VIDEO_STARTED,
            LocalEventConsts.EVENT_VIDEO_COMPLETED, LocalEventConsts.EVENT_AD_REWARDED,
            LocalEventConsts.EVENT_AD_CLOSED};

    /**
     * events and data are filled together, so index i of each belongs to the same post.
     */
    final List<String> events = new ArrayList<String>();
    final List<JSONObject> data = new ArrayList<JSONObject>();
    /**
     * The app listener's calls, reduced to ad type and whether an integration name was given.
     */
    final List<String> appListener = new ArrayList<String>();

    /**
     * After the app start's posted work: probes beside AdEventTracker's handlers, and the app's
     * AdListener (the integration's name comes from a decoder: only its presence is kept).
     */
    @Before
    public void listen() {
        // Runs the work the app start posted before the probes exist.
        idle();
        for (final String name : AD_EVENTS) {
            LocalEventManager.register(name, new LocalEvent() {
                @Override
                public void onEvent(JSONObject eventData, Object... args) {
                    events.add(name);
                    data.add(eventData);
                }
            });
        }
        ActivityProvider.getInstance().getAdEventTracker().setAdListener(new AdListener() {
            @Override
            public void adDisplayed(String integration, Advertising.AdType adType) {
                // The decoded name's text is never kept; only empty or not is recorded.
                appListener.add("displayed " + adType + (integration.isEmpty() ? "" : " named"));
            }

            @Override
            public void adClosed(String integration, Advertising.AdType adType) {
                appListener.add("closed " + adType + (integration.isEmpty() ? "" : " named"));
            }
        });
    }

    /**
     * The handlers stay registered from one test's app start to the next; each test starts clean.
     */
    @After
    public void forgetHandlers() throws Exception {
        // Clears every handler, the SDK's own included, not just this test's probes.
        Field handlers = LocalEventManager.class.getDeclaredField("handlers");
        handlers.setAccessible(true);
        ((Map<?, ?>) handlers.get(null)).clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * A fake ad with id 7, no size, the given type, and a video flag that is always true.
     */
    static AppLovinAd ad(final AppLovinAdType type) {
        return new AppLovinAd() {
            @Override
            public long getAdIdNumber() {
                return 7L;
            }

            @Override
            public AppLovinAdSize getSize() {
                return null;
            }

            @Override
            public AppLovinAdType getType() {
                return type;
            }

            @Override
            public boolean isVideoAd() {
                return true;
            }
        };
    }

    /**
     * Since the given log size, no error but AdEventTracker's stops at its empty string table (and
     * ActivityProvider's failed POSTs of earlier reports, logged on the sender thread at any time).
     */
    static void assertNoErrorSince(int logged) {
        // subList starts at the count taken before the test's actions, so only later entries are
        // checked.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (ShadowLog.LogItem item : logs.subList(logged, logs.size())) {
            // Error-level entries pass only under the ActivityProvider tag or with one of the two
            // handler prefixes.
            assertTrue(item.type < Log.ERROR || "ActivityProvider".equals(item.tag)
                    || item.msg.startsWith("handler of ad.")
                    || item.msg.startsWith("handler of video."));
        }
    }

    void assertAdData(Object ad, int adType) {
        for (JSONObject eventData : data) {
            // The hash is the lowercase hex of the ad's hashCode; for example, hashCode 255 is
            // expected as "ff".
            assertEquals(Integer.toHexString(ad.hashCode()), eventData.optString(LocalEventConsts.EVENT_KEY_AD_HASH));
            assertEquals(adType, eventData.optInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            assertFalse(eventData.optString(LocalEventConsts.EVENT_KEY_INTEGRATION).isEmpty());
        }
    }

    @Test
    public void baseInterstitialReportsClickVideoAndReward() {
        // The log size taken before the activity is built; assertNoErrorSince checks only what
        // comes after it.
        int logged = ShadowLog.getLogs().size();
        AppLovinInterstitialActivity activity = Robolectric.buildActivity(AppLovinInterstitialActivity.class).setup().get();
        AppLovinAd ad = ad(AppLovinAdType.REGULAR);
        // Idling after the click lets any posted click work finish before the video calls.
        activity.getDialog().clickAd(ad);
        idle();
        activity.getDialog().startVideo(ad);
        // A watch of 100 with the completed flag true yields EVENT_VIDEO_COMPLETED.
        activity.getDialog().endVideo(ad, 100, true);
        activity.verifyReward(ad, new HashMap<String, String>());
        idle();

        // No display, impression-extra or close event, because the display handler is never called
        // here.
        assertEquals(Arrays.asList(LocalEventConsts.EVENT_AD_CLICKED, LocalEventConsts.EVENT_VIDEO_STARTED,
                LocalEventConsts.EVENT_VIDEO_COMPLETED, LocalEventConsts.EVENT_AD_REWARDED), events);
        // A REGULAR AppLovin ad is reported with the INTERSTITIAL ad type.
        assertAdData(ad, Advertising.AdType.INTERSTITIAL.getValue());
        assertTrue("no display, so the app's listener hears nothing", appListener.isEmpty());
        assertNoErrorSince(logged);
    }

    @Test
    public void alternativeInterstitialReportsClickVideoAndRewardInAnAppWithoutTheBaseSdk() throws Exception {
        // Sets up an app that lacks the base SDK, using TracebackAppLovinTest's helper, so the
        // alternative SDK's path is taken.
        TracebackAppLovinTest.AppWithoutSdk.create(TracebackAppLovinTest.BASE_SDK)
                .initialize(ActivityProvider.getInstance().getContext());
        int logged = ShadowLog.getLogs().size();
        ALInterstitialActivity activity = Robolectric.buildActivity(ALInterstitialActivity.class).setup().get();
        // The last argument is a click URL, which every event's data must carry, as checked below.
        AppLovinAdImpl ad = new AppLovinAdImpl(7L, null, com.upsight.mediation.al.sdk.AppLovinAdType.REGULAR, true,
                "https://example.com/offer");
        activity.getDialog().clickAd(ad);
        idle();
        activity.getDialog().startVideo(ad);
        activity.getDialog().endVideo(ad, 100, true);
        activity.verifyReward(ad, new HashMap<String, String>());
        idle();

        assertEquals(Arrays.asList(LocalEventConsts.EVENT_AD_CLICKED, LocalEventConsts.EVENT_VIDEO_STARTED,
                LocalEventConsts.EVENT_VIDEO_COMPLETED, LocalEventConsts.EVENT_AD_REWARDED), events);
        assertAdData(ad, Advertising.AdType.INTERSTITIAL.getValue());
        for (JSONObject eventData : data) {
            assertEquals("https://example.com/offer", eventData.optString(LocalEventConsts.EVENT_KEY_CLICK_URL));
        }
        assertTrue(appListener.isEmpty());
        assertNoErrorSince(logged);
    }

    @Test
    public void aRewardedAdsClickStaysUnreportedAPartWatchedVideoIncompleteAndItsRewardSingle() {
        final List<AppLovinAd> appsOwnClicks = new ArrayList<AppLovinAd>();
        // Built without setup, so the app's own click listener is on the dialog before the
        // activity-created hook runs; the hook must keep it working.
        ActivityController<AppLovinInterstitialActivity> controller =
                Robolectric.buildActivity(AppLovinInterstitialActivity.class);
        controller.get().getDialog().setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd ad) {
                appsOwnClicks.add(ad);
            }
        });
        AppLovinInterstitialActivity activity = controller.setup().get();
        // An INCENTIVIZED ad is reported with the REWARDED_VIDEO ad type.
        AppLovinAd ad = ad(AppLovinAdType.INCENTIVIZED);
        activity.getDialog().startVideo(ad);
        // The click reaches the app's listener but posts no EVENT_AD_CLICKED for a rewarded ad.
        activity.getDialog().clickAd(ad);
        idle();
        // Watched 40 and not completed, so no EVENT_VIDEO_COMPLETED follows.
        activity.getDialog().endVideo(ad, 40, false);
        activity.verifyReward(ad, new HashMap<String, String>());
        // A second verification posts no second EVENT_AD_REWARDED.
        activity.verifyReward(ad, new HashMap<String, String>());

        assertEquals(Arrays.asList(ad), appsOwnClicks);
        assertEquals(Arrays.asList(LocalEventConsts.EVENT_VIDEO_STARTED, LocalEventConsts.EVENT_AD_REWARDED), events);
        assertAdData(ad, Advertising.AdType.REWARDED_VIDEO.getValue());
    }

    @Test
    public void theHiddenNameDisplayHandlerArmsOneDisplayThatReachesTheAppsListener() throws Exception {
        Object integration = TracebackAppLovinTest.delegateOf(TracebackAppLovinTest.startedAppLovin());
        LocalEvent displayHandler = null;
        // If more than one handler matches, the last one found is used.
        for (LocalEvent handler : TracebackAppLovinTest.handlersOf(integration).keySet()) {
            if (handler instanceof AppLovinInterstitialDisplayedEvent) {
                displayHandler = handler;
            }
        }
        AppLovinInterstitialActivity activity = Robolectric.buildActivity(AppLovinInterstitialActivity.class).setup().get();
        // as the core's activity listener posts it: the activity's WebView (none here), then the activity
        displayHandler.onEvent(new JSONObject(), null, activity);
        AppLovinAd ad = ad(AppLovinAdType.REGULAR);
        activity.getDialog().startVideo(ad);
        idle();
        activity.verifyReward(ad, new HashMap<String, String>());
        // Hiding the ad through the ad view's controller posts EVENT_AD_CLOSED.
        activity.getAdView().getAdViewController().hideAd(ad);

        // EVENT_IMP_EXTRA comes after the video start and the idle, not right after the display.
        assertEquals(Arrays.asList(LocalEventConsts.EVENT_AD_DISPLAYED, LocalEventConsts.EVENT_VIDEO_STARTED,
                LocalEventConsts.EVENT_IMP_EXTRA, LocalEventConsts.EVENT_AD_REWARDED, LocalEventConsts.EVENT_AD_CLOSED),
                events);
        assertAdData(ad, Advertising.AdType.INTERSTITIAL.getValue());
        // The display event, posted first, carries a timestamp.
        assertTrue(data.get(0).has(LocalEventConsts.EVENT_KEY_TIMESTAMP));
        // Only the display and the close reach the app's listener, both with a non-empty
        // integration name.
        assertEquals(Arrays.asList("displayed INTERSTITIAL named", "closed INTERSTITIAL named"), appListener);
    }
}
