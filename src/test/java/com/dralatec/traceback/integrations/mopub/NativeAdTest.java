/*
 * Tests that after the main-looper task the integration posts at start has run, a NativeAd
 * prepared on a view gets its base ad's impressions and clicks reported as local events and
 * AdListener calls, while the ad's own listener still hears them. @Before registers probes that
 * collect event data and an AdListener that appends to calls, so calls holds app and ad-listener
 * lines in the order they happened. Each test idles the looper before and after prepare so that
 * the hook and the wrapping both run. viewMap reads the view helper's static WeakHashMap to check
 * the view-to-ad mapping.
 */
package com.dralatec.traceback.integrations.mopub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.adevents.ActivityProvider;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.ImpressionInterface;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.TBNativeAdViewHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Native ads from the app's start: the integration hooks the view helper's map (a task posted at
 * start), so the ads registered after that get their base ad's event listener wrapped.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

    private static final String IMPRESSION_TRACKER = "https://ads.example.com/imp?id=n1";
    private static final String CLICK_TRACKER = "https://ads.example.com/click?id=n1";

    private final List<String> calls = new ArrayList<String>();
    private final List<JSONObject> displayed = new ArrayList<JSONObject>();
    private final List<JSONObject> clicked = new ArrayList<JSONObject>();

    @Before
    public void listen() {
        probe(LocalEventConsts.EVENT_AD_DISPLAYED, displayed);
        probe(LocalEventConsts.EVENT_AD_CLICKED, clicked);
        ActivityProvider.getInstance().getAdEventTracker().setAdListener(new AdListener() {
            @Override
            public void adDisplayed(String integration, Advertising.AdType adType) {
                // The suffix appears only for an empty integration name, so expected strings
                // without it also show that the integration was named.
                calls.add("app displayed " + adType + (TextUtils.isEmpty(integration) ? " without integration" : ""));
            }

            @Override
            public void adClosed(String integration, Advertising.AdType adType) {
                calls.add("app closed " + adType);
            }
        });
    }

    private void probe(String name, final List<JSONObject> seen) {
        LocalEventManager.register(name, new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... args) {
                seen.add(data);
            }
        });
    }

    private static void idle() {
        // Runs the main-looper tasks due within the next 100 ms, which includes the hook posted at
        // start and the wrapping done after prepare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static Map<?, ?> viewMap() throws Exception {
        // The field is static, hence get(null).
        return (Map<?, ?>) IntegrationUtils.getFirstFieldOfType(TBNativeAdViewHelper.viewHelperClass(), WeakHashMap.class, 8, 0).get(null);
    }

    private static BaseNativeAd tracked(BaseNativeAd base) {
        // Without a tracker the ad is not reported, as the bare ad in the third test shows.
        base.addImpressionTracker("https://ads.example.com/seen?id=n1");
        return base;
    }

    /**
     * A native ad of unit-n1 over the base ad, whose own listener records what reaches it.
     */
    private NativeAd newAd(BaseNativeAd base) {
        // One impression tracker and one click tracker, each a one-element set, so the event data
        // can be compared with a one-element JSONArray.
        NativeAd ad = new NativeAd("unit-n1", base, new HashSet<String>(Collections.singleton(IMPRESSION_TRACKER)),
                new HashSet<String>(Collections.singleton(CLICK_TRACKER)));
        ad.setListener(new NativeAd.Listener() {
            @Override
            public void onImpression() {
                calls.add("listener impression");
            }

            @Override
            public void onClick() {
                calls.add("listener click");
            }
        });
        return ad;
    }

    private static View newView() {
        return new View(RuntimeEnvironment.getApplication());
    }

    private static List<String> values(JSONObject data) {
        List<String> values = new ArrayList<String>();
        // Values are gathered regardless of their keys, so checks such as the ad unit's do not
        // depend on key names.
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            values.add(String.valueOf(data.opt(keys.next())));
        }
        return values;
    }

    private static void assertNativeEventOf(BaseNativeAd base, JSONObject data) throws Exception {
        // The hash is the base ad's hashCode in hex, for example 255 gives ff.
        assertEquals(Integer.toHexString(base.hashCode()), data.getString(LocalEventConsts.EVENT_KEY_AD_HASH));
        assertEquals(Advertising.AdType.NATIVE.getValue(), data.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
        assertTrue(data.has(LocalEventConsts.EVENT_KEY_INTEGRATION));
        assertTrue("the ad unit", values(data).contains("unit-n1"));
    }

    @Test
    public void aRegisteredAdReportsItsImpressionAndClickAndStillReachesItsListener() throws Exception {
        // Idling first installs the hook before the ad is prepared.
        idle();
        BaseNativeAd base = tracked(new BaseNativeAd());
        NativeAd ad = newAd(base);
        View view = newView();
        ad.prepare(view);
        idle();

        base.reportImpression();
        base.reportClick();

        // The app line precedes the listener line, so the wrapper reports before it forwards. The
        // click adds no app line because only adDisplayed and adClosed are recorded.
        assertEquals("[app displayed NATIVE, listener impression, listener click]", calls.toString());
        assertEquals(1, displayed.size());
        assertEquals(1, clicked.size());
        assertNativeEventOf(base, displayed.get(0));
        assertNativeEventOf(base, clicked.get(0));
        // which of the two sets is sent is decided by hidden markers in the URLs
        List<String> values = values(displayed.get(0));
        assertTrue("the ad's trackers", values.contains(new JSONArray(Collections.singleton(IMPRESSION_TRACKER)).toString())
                || values.contains(new JSONArray(Collections.singleton(CLICK_TRACKER)).toString()));
        assertSame(ad, viewMap().get(view));
    }

    @Test
    public void theMapIsHookedWhenItAlreadyHoldsAnEntry() throws Exception {
        // Prepared before any idle, so the map already holds this entry when the hook runs.
        NativeAd earlier = newAd(tracked(new BaseNativeAd()));
        View earlierView = newView();
        earlier.prepare(earlierView);
        Map<?, ?> before = viewMap();
        idle();
        assertNotSame("the hook replaced the map", before, viewMap());
        // The earlier entry is carried over into the replacement map.
        assertSame(earlier, viewMap().get(earlierView));

        BaseNativeAd base = tracked(new BaseNativeAd());
        NativeAd ad = newAd(base);
        View view = newView();
        ad.prepare(view);
        idle();
        base.reportImpression();

        assertEquals("[app displayed NATIVE, listener impression]", calls.toString());
        assertNativeEventOf(base, displayed.get(displayed.size() - 1));
        assertSame(ad, viewMap().get(view));
    }

    @Test
    public void onlyAdsWithTrackersAreReportedAndAnAdIsWrappedOnce() throws Exception {
        idle();
        BaseNativeAd bare = new BaseNativeAd();
        NativeAd bareAd = newAd(bare);
        View bareView = newView();
        bareAd.prepare(bareView);
        BaseNativeAd base = tracked(new BaseNativeAd());
        NativeAd ad = newAd(base);
        View first = newView();
        View second = newView();
        ad.prepare(first);
        ad.prepare(second);
        idle();

        // The bare ad's impression and click reach only its own listener, giving the first two
        // lines of calls with no app line before them.
        bare.reportImpression();
        bare.reportClick();
        base.reportImpression();

        assertEquals("[listener impression, listener click, app displayed NATIVE, listener impression]", calls.toString());
        // Preparing one ad on two views still yields a single displayed event for one impression,
        // so the base ad is wrapped only once.
        assertEquals(1, displayed.size());
        assertEquals(0, clicked.size());
        assertNativeEventOf(base, displayed.get(0));
        assertSame(ad, viewMap().get(second));
        assertSame(bareAd, viewMap().get(bareView));
    }

    /**
     * A base ad with a minimum viewing time: the impression is dated back by that time.
     */
    static final class TimedAd extends BaseNativeAd implements ImpressionInterface {
        @Override
        public int getImpressionMinTimeViewed() {
            // 1000 ms, the amount the reported timestamp is moved back.
            return 1000;
        }
    }

    @Test
    public void theImpressionOfATimedAdIsDatedBackByItsMinimumViewingTime() throws Exception {
        idle();
        BaseNativeAd base = tracked(new TimedAd());
        NativeAd ad = newAd(base);
        View view = newView();
        ad.prepare(view);
        idle();

        long from = System.currentTimeMillis();
        base.reportImpression();
        long to = System.currentTimeMillis();

        long timestamp = displayed.get(0).getLong(LocalEventConsts.EVENT_KEY_TIMESTAMP);
        // For example, from 5000 and to 5003 the timestamp must lie between 4000 and 4003.
        assertTrue(timestamp >= from - 1000 && timestamp <= to - 1000);
        assertSame(ad, viewMap().get(view));
    }
}
