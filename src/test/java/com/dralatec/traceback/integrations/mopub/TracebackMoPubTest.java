/*
 * Checks that the MoPub integration loaded at start holds a non-null value in each part field of
 * MoPubListener and answers non-empty name and versions. It also calls the banner part's two
 * registered handlers directly on a touched HTML banner with no ad response, expecting nothing to
 * be posted and one logged error each. Handlers are found in the static handler map of
 * LocalEventManager through a field that holds the banner part itself.
 */
package com.dralatec.traceback.integrations.mopub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.TracebackListener;
import com.dralatec.traceback.adevents.ActivityProvider;
import com.mopub.mobileads.HtmlBannerWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TracebackMoPubTest {

    /**
     * The last TracebackMoPub in list order is kept, since the loop does not break.
     */
    private static TracebackListener startedMoPub() {
        TracebackListener mopub = null;
        for (TracebackListener integration : ActivityProvider.getInstance().getIntegrations()) {
            if (integration instanceof TracebackMoPub) {
                mopub = integration;
            }
        }
        assertNotNull("the SDK loaded TracebackMoPub", mopub);
        return mopub;
    }

    @Test
    public void appStartLoadsTheIntegrationWithEveryPartWhoseSdkClassIsPresent() throws Exception {
        TracebackListener mopub = startedMoPub();

        // browser, interstitial, rewarded, banner and native (the last with its checker)
        Class<?>[] parts = {MoPubBrowserIntegration.class, MoPubActivityIntegration.class, InterstitialAdapter.class,
                MoPubBannerIntegration.class, DeferredNativeAdIntegration.class, AdIntegrationChecker.class};
        for (Class<?> part : parts) {
            // Each part is looked up by its type among the MoPubListener fields; a missing field
            // would fail the test with a NullPointerException rather than this assertion.
            assertNotNull(part.getSimpleName(), IntegrationUtils.getFirstFieldOfType(MoPubListener.class, part).get(mopub));
        }

        String[] answers = {mopub.getListenerName(), mopub.getListenerVersion(), mopub.getSdkVersion(),
                mopub.getMinSdkVersion(), mopub.getMaxSdkVersion()};
        for (int i = 0; i < answers.length; i++) {
            assertFalse("answer " + i, TextUtils.isEmpty(answers[i]));
        }
    }

    /**
     * The banner's display and click handlers (registered under hidden names, so called here
     * directly) on a clicked HTML banner that holds no ad report.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void aBannerWhoseAdResponseCannotBeReadIsReportedAndNotPosted() throws Exception {
        Object banner = IntegrationUtils.getFirstFieldOfType(MoPubListener.class, MoPubBannerIntegration.class).get(startedMoPub());
        final List<String> posted = new ArrayList<String>();
        // Each probe captures its own final loop value, so posted records which event names got
        // through.
        for (final String event : new String[]{LocalEventConsts.EVENT_AD_DISPLAYED, LocalEventConsts.EVENT_AD_CLICKED}) {
            LocalEventManager.register(event, new LocalEvent() {
                @Override
                public void onEvent(JSONObject eventData, Object... params) {
                    posted.add(event);
                }
            });
        }
        HtmlBannerWebView webView = new HtmlBannerWebView(RuntimeEnvironment.getApplication(), null);
        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN at (0, 0) is delivered before the handlers run.
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));

        // Clearing here leaves only the logs written from the handler calls onward.
        ShadowLog.clear();
        Field handlers = LocalEventManager.class.getDeclaredField("handlers");
        handlers.setAccessible(true);
        int called = 0;
        for (List<LocalEvent> list : ((Map<String, List<LocalEvent>>) handlers.get(null)).values()) {
            for (LocalEvent handler : list) {
                Field owner = IntegrationUtils.getFirstFieldOfType(handler.getClass(), MoPubBannerIntegration.class);
                // Identity with the started banner part excludes handlers of banner parts from
                // earlier tests.
                if (owner != null && owner.get(handler) == banner) {
                    // Each handler gets empty event data and the web view as its only argument.
                    handler.onEvent(new JSONObject(), webView);
                    called++;
                }
            }
        }
        assertEquals(2, called);
        assertTrue(posted.isEmpty());
        // each handler's failed look for the response is reported with its cause (the reports'
        // POSTs fail on the sender thread, at any time, under ActivityProvider's tag)
        int reported = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Errors tagged ActivityProvider are skipped, so the count holds only the handlers'
            // own reports.
            if (item.type == Log.ERROR && item.throwable != null && !"ActivityProvider".equals(item.tag)) {
                reported++;
            }
        }
        assertEquals(2, reported);
    }
}
