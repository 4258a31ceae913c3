/*
 * Finds the TracebackAdMob instance loaded at app start and reaches its helper objects by
 * reflection, reading the first field of each helper type. By scanning LocalEventManager's private
 * handler map, it checks which plain event names each helper's handlers were registered under.
 * Further tests check that the two helper Handlers run posted work on non-main loopers, that the
 * three ad-view helpers find no ad view above a bare WebView, and that a click whose URL ends in a
 * lone "%" still posts one EVENT_AD_CLICKED.
 */
package com.dralatec.traceback.integrations.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.TracebackListener;
import com.dralatec.traceback.adevents.ActivityProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What of the AdMob integration runs in the app: the SDK loads it at start and its helpers register
 * their handlers. The handlers' event names end in hidden strings, so the app never reaches them;
 * the names are matched here on their plain EVENT_INTG_* part only and never shown.
 */
@RunWith(RobolectricTestRunner.class)
public class AdMobStartTest {

    /**
     * Tried in this order with startsWith and the first match wins, so a name that begins with
     * more than one entry is counted under the earlier one.
     */
    private static final String[] INTG_EVENTS = {LocalEventConsts.EVENT_INTG_AD_DISPLAYED_EXTRA,
            LocalEventConsts.EVENT_INTG_AD_DISPLAYED, LocalEventConsts.EVENT_INTG_AD_CLICKED,
            LocalEventConsts.EVENT_INTG_AD_CLOSED};

    /**
     * The TracebackAdMob that this test's app start created (the SDK's list keeps earlier ones).
     */
    private static TracebackAdMob startedAdMob() {
        // The loop overwrites on each match, so the last TracebackAdMob in the list is kept.
        TracebackAdMob admob = null;
        for (TracebackListener integration : ActivityProvider.getInstance().getIntegrations()) {
            if (integration instanceof TracebackAdMob) {
                admob = (TracebackAdMob) integration;
            }
        }
        assertNotNull("the SDK loaded TracebackAdMob at start", admob);
        return admob;
    }

    private static <T> T helper(TracebackAdMob admob, Class<T> type) throws Exception {
        // Reads the first field of that type declared on TracebackAdMob from the given instance;
        // type.cast fails if the value has another type.
        T helper = type.cast(IntegrationUtils.getFirstFieldOfType(TracebackAdMob.class, type).get(admob));
        assertNotNull(type.getSimpleName(), helper);
        return helper;
    }

    /**
     * The plain EVENT_INTG_* part of the names under which the helper's own handlers are registered.
     */
    @SuppressWarnings("unchecked")
    private static List<String> eventsOf(AdMobIntegration helper) throws Exception {
        // Reads the private static handler map; get(null) works because the field is static.
        Field handlers = LocalEventManager.class.getDeclaredField("handlers");
        handlers.setAccessible(true);
        List<String> events = new ArrayList<String>();
        for (Map.Entry<String, List<LocalEvent>> entry : ((Map<String, List<LocalEvent>>) handlers.get(null)).entrySet()) {
            for (LocalEvent handler : entry.getValue()) {
                // A handler counts for the helper only if its first field of type AdMobIntegration
                // refers to that very helper object.
                Field owner = IntegrationUtils.getFirstFieldOfType(handler.getClass(), AdMobIntegration.class);
                if (owner != null && owner.get(handler) == helper) {
                    // A placeholder, so a handler under a name outside INTG_EVENTS shows up in a
                    // failed comparison instead of being dropped.
                    String plain = "not an EVENT_INTG_* name";
                    for (String event : INTG_EVENTS) {
                        if (entry.getKey().startsWith(event)) {
                            plain = event;
                            break;
                        }
                    }
                    // One entry per handler, so two handlers under the same plain name count
                    // twice, as the native-advanced check expects.
                    events.add(plain);
                }
            }
        }
        // Sorted so the comparison with sorted() ignores registration order.
        Collections.sort(events);
        return events;
    }

    private static List<String> sorted(String... events) {
        // Copied first, so sorting does not reorder the caller's varargs array.
        List<String> list = new ArrayList<String>(Arrays.asList(events));
        Collections.sort(list);
        return list;
    }

    @Test
    public void appStartLoadsAdMobAndItsHelpersRegisterWithTheCore() throws Exception {
        TracebackAdMob admob = startedAdMob();
        // decoded answers: only checked to be there
        for (String answer : new String[]{admob.getListenerName(), admob.getListenerVersion(), admob.getSdkVersion(),
                admob.getMinSdkVersion(), admob.getMaxSdkVersion()}) {
            assertNotNull(answer);
            assertFalse(answer.isEmpty());
        }

        // interstitial and rewarded video (the ad activity)
        assertEquals(sorted(LocalEventConsts.EVENT_INTG_AD_DISPLAYED, LocalEventConsts.EVENT_INTG_AD_DISPLAYED_EXTRA,
                        LocalEventConsts.EVENT_INTG_AD_CLICKED, LocalEventConsts.EVENT_INTG_AD_CLOSED),
                eventsOf(helper(admob, AdMobRewardedVideoIntegration.class)));
        // banner, publisher view, native express: display and click of the ad view's web view
        List<String> viewEvents = sorted(LocalEventConsts.EVENT_INTG_AD_DISPLAYED, LocalEventConsts.EVENT_INTG_AD_CLICKED);
        assertEquals(viewEvents, eventsOf(helper(admob, AdViewBannerIntegration.class)));
        assertEquals(viewEvents, eventsOf(helper(admob, PublisherAdViewIntegration.class)));
        assertEquals(viewEvents, eventsOf(helper(admob, NativeExpressIntegration.class)));
        // native advanced: a display for the app install and the content ad view
        assertEquals(sorted(LocalEventConsts.EVENT_INTG_AD_DISPLAYED, LocalEventConsts.EVENT_INTG_AD_DISPLAYED),
                eventsOf(helper(admob, NativeAdIntegration.class)));
    }

    @Test
    public void theLooperThreadsThatTheHandlersPostToRunWork() throws Exception {
        TracebackAdMob admob = startedAdMob();
        // The integration's own looper thread and the native-advanced helper's Handler.
        Handler[] handlers = {admob.getLooperThread().getHandler(), helper(admob, NativeAdIntegration.class).getHandler()};
        for (Handler handler : handlers) {
            // Robolectric's main looper runs work only when a test idles it, so a main-looper
            // Handler would leave the latch below waiting until its timeout.
            assertNotSame(Looper.getMainLooper(), handler.getLooper());
            final CountDownLatch ran = new CountDownLatch(1);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ran.countDown();
                }
            });
            // Up to 5 s for a real background thread to run the posted task.
            assertTrue(ran.await(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void aWebViewInAWindowWithNoAdViewAboveItHasNoAdView() throws Exception {
        TracebackAdMob admob = startedAdMob();
        // A plain Activity rather than MainActivity, with the WebView as the whole content view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        // the walk up ends at the window's root, whose parent is no view
        AdViewIntegration[] helpers = {helper(admob, AdViewBannerIntegration.class),
                helper(admob, PublisherAdViewIntegration.class), helper(admob, NativeExpressIntegration.class)};
        for (AdViewIntegration helper : helpers) {
            // The helper's simple class name labels any failure.
            assertNull(helper.getClass().getSimpleName(), helper.findAdView(webView));
        }
    }

    @Test
    public void aClickUrlWithAMalformedEscapeIsStillReported() throws Exception {
        final List<String> posted = new ArrayList<String>();
        // Probes on the three click-related events, so any of them that gets posted is recorded.
        for (final String event : new String[]{LocalEventConsts.EVENT_I_CLICKED, LocalEventConsts.EVENT_CLICK_EXTRA,
                LocalEventConsts.EVENT_AD_CLICKED}) {
            LocalEventManager.register(event, new LocalEvent() {
                @Override
                public void onEvent(JSONObject eventData, Object... params) {
                    posted.add(event);
                }
            });
        }
        JSONObject click = new JSONObject().put(LocalEventConsts.EVENT_KEY_CLICK_URL, "https://shop.example/offer?off=50%");
        // The ad type is BANNER and the last three arguments are null.
        startedAdMob().handleAdClick(click, Advertising.AdType.BANNER, null, null, null);
        // Exactly one EVENT_AD_CLICKED, and neither of the other two events.
        assertEquals(Collections.singletonList(LocalEventConsts.EVENT_AD_CLICKED), posted);
    }
}
