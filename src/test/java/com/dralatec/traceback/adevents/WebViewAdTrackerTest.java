/*
 * Creates a WebViewAdTracker for a FrameLayout subclass under the integration name "testAds" and
 * records the events it posts. Once a matching container holding a WebView is added to
 * MainActivity's content, the next frames must post one displayed event. The tracker puts a
 * WebViewClientWrapper on the WebView, and a URL load through it must be reported as a click
 * carrying that URL. Destroying the activity must then post a closed event for the same WebView.
 */
package com.dralatec.traceback.adevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.WebViewClientWrapper;

import io.voodoo.paperio.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewAdTrackerTest {

    /**
     * A class of its own, so the tracker, given this class name, matches only the container the
     * test adds.
     */
    public static class AdContainer extends FrameLayout {
        public AdContainer(Context context) {
            super(context);
        }
    }

    private final List<Object[]> events = new ArrayList<Object[]>();

    private void listen(final String event) {
        // Handlers are registered under the event name, the separator and "testAds", the
        // integration name passed to the tracker.
        LocalEventManager.register(event + LocalEventConsts.EVENT_NAME_SEPARATOR + "testAds", new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... args) {
                // Each record holds the event name, its data, and the first and second parameters.
                events.add(new Object[]{event, data, getParam(0, args), getParam(1, args)});
            }
        });
    }

    /**
     * 100 ms of looper time is enough for the tracker's frame callbacks to run.
     */
    private static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void noticesAnAdViewOfItsClassAndItsWebView() throws Exception {
        listen(LocalEventConsts.EVENT_INTG_AD_DISPLAYED);
        listen(LocalEventConsts.EVENT_INTG_AD_CLICKED);
        listen(LocalEventConsts.EVENT_INTG_AD_CLOSED);
        // Created before the activity exists and not kept; it is known only by the container class
        // name and the integration name.
        new WebViewAdTracker(AdContainer.class.getName(), "testAds");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        frames();
        Activity activity = controller.get();
        AdContainer ad = new AdContainer(activity);
        WebView webView = new WebView(activity);
        ad.addView(webView);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(ad);
        // The container and its WebView are noticed on the next frames, not at addView.
        frames();

        // Exactly one event so far: the display, with the WebView first and its container second.
        assertEquals(1, events.size());
        assertEquals(LocalEventConsts.EVENT_INTG_AD_DISPLAYED, events.get(0)[0]);
        assertSame(webView, events.get(0)[2]);
        assertSame(ad, events.get(0)[3]);

        // The tracker has replaced the WebView's client with this wrapper; a URL load through it
        // is reported as a click.
        WebViewClientWrapper wrapper = (WebViewClientWrapper) webView.getWebViewClient();
        wrapper.shouldOverrideUrlLoading(webView, "https://example.com/landing");
        assertEquals(LocalEventConsts.EVENT_INTG_AD_CLICKED, events.get(1)[0]);
        assertEquals("https://example.com/landing",
                ((JSONObject) events.get(1)[1]).getString(LocalEventConsts.EVENT_KEY_CLICK_URL));
        // For a click, the second parameter is the wrapper rather than the container.
        assertSame(wrapper, events.get(1)[3]);

        // The closed event appears only after the frames that follow the destroy.
        controller.pause().stop().destroy();
        frames();
        assertEquals(LocalEventConsts.EVENT_INTG_AD_CLOSED, events.get(2)[0]);
        assertSame(webView, events.get(2)[2]);
    }
}
