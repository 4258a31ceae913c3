/*
 * Runs IntegrationUtils under Robolectric. The first two tests register listeners named by event,
 * separator and config key, record each call's name, data and first two params, and drive an
 * activity's lifecycle. The rest check reflective field and string lookups over a two-level class
 * hierarchy, and JSON copying.
 */
package com.dralatec.traceback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntegrationUtilsTest {

    public static class AdActivity extends Activity {
        WebView webView;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            webView = new WebView(this);
            setContentView(webView);
        }
    }

    /**
     * The superclass holds a private static constant and two sets, so lookups on Ad must also
     * reach inherited and static fields.
     */
    static class Base {
        private static final String VERSION = "1.2";
        Set<String> impressions = new HashSet<String>();
        HashSet<String> clicks = new HashSet<String>();
    }

    static class Ad extends Base {
        String note = "x";
        String url = "https://example.com/?id=7";
    }

    /**
     * Each entry is {event name, JSON data, param 0, param 1}, kept in posting order.
     */
    private final List<Object[]> events = new ArrayList<Object[]>();

    /**
     * The listener name is event + separator + key, while the recorded name is the bare event.
     */
    private void listen(final String event, String key) {
        LocalEventManager.register(event + LocalEventConsts.EVENT_NAME_SEPARATOR + key, new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... args) {
                events.add(new Object[]{event, data, getParam(0, args), getParam(1, args)});
            }
        });
    }

    @Test
    public void theActivityListenerWatchesTheConfigsActivityAndItsWebView() throws Exception {
        listen(LocalEventConsts.EVENT_INTG_AD_DISPLAYED, "unitAds");
        listen(LocalEventConsts.EVENT_INTG_AD_CLICKED, "unitAds");
        listen(LocalEventConsts.EVENT_INTG_AD_CLOSED, "unitAds");
        // The config names the activity class to watch, the key that suffixes the event names, and
        // a script to evaluate in the web view that is found.
        IntegrationUtils.setupActivityListener(new JSONObject().put(IntegrationUtils.CONFIG_CLASS_NAME, AdActivity.class.getName())
                .put(IntegrationUtils.CONFIG_KEY, "unitAds").put(IntegrationUtils.CONFIG_SCRIPT, "window.tb=1;"));
        ActivityController<AdActivity> controller = Robolectric.buildActivity(AdActivity.class).setup();
        AdActivity activity = controller.get();

        // Setup alone posts the display, with the web view as param 0 and the activity as param 1.
        assertEquals(LocalEventConsts.EVENT_INTG_AD_DISPLAYED, events.get(0)[0]);
        assertSame(activity.webView, events.get(0)[2]);
        assertSame(activity, events.get(0)[3]);
        assertEquals("window.tb=1;", ((ShadowWebView) shadowOf(activity.webView)).getLastEvaluatedJavascript());

        // The web view's client has been replaced by a wrapper, and a URL load through it posts a
        // click whose param 1 is that wrapper.
        WebViewClientWrapper wrapper = (WebViewClientWrapper) activity.webView.getWebViewClient();
        wrapper.shouldOverrideUrlLoading(activity.webView, "https://example.com/go");
        assertEquals(LocalEventConsts.EVENT_INTG_AD_CLICKED, events.get(1)[0]);
        assertSame(wrapper, events.get(1)[3]);

        controller.pause().stop().destroy();
        assertEquals(LocalEventConsts.EVENT_INTG_AD_CLOSED, events.get(2)[0]);
        assertSame(activity, events.get(2)[3]);
        // Three entries prove that no other event was posted along the way.
        assertEquals(3, events.size());
    }

    @Test
    public void aConfigNamingNoClassWatchesNothing() throws Exception {
        listen(LocalEventConsts.EVENT_INTG_AD_DISPLAYED, "noAds");
        JSONObject config = new JSONObject().put(IntegrationUtils.CONFIG_CLASS_NAME, "com.example.NoSuchAd")
                .put(IntegrationUtils.CONFIG_KEY, "noAds");
        // All three setup calls get a class name that cannot be loaded; none may throw or post
        // anything once an activity starts.
        IntegrationUtils.setupActivityListener(config);
        IntegrationUtils.setupViewListeners(config);
        IntegrationUtils.setupDialogListener(config);
        Robolectric.buildActivity(AdActivity.class).setup();
        assertTrue(events.isEmpty());
    }

    @Test
    public void fieldsAreFoundByTypeIndexModifiersAndSuperclass() throws Exception {
        assertEquals("impressions", IntegrationUtils.getFirstFieldOfType(Ad.class, Set.class).getName());
        assertEquals("clicks", IntegrationUtils.getFirstFieldOfType(Ad.class, Set.class, 1).getName());
        assertEquals("clicks", IntegrationUtils.getFirstFieldOfType(Ad.class, HashSet.class, false).getName());
        assertNull(IntegrationUtils.getFirstFieldOfType(Ad.class, Set.class, 0, true, 0, 0, false, 0));
        // 26 is the modifier mask PRIVATE (2) + STATIC (8) + FINAL (16), which only VERSION fits;
        // being static, it reads with a null instance.
        Field version = IntegrationUtils.getFirstFieldOfType(Ad.class, String.class, 26, 0);
        assertEquals("1.2", version.get(null));
        assertEquals("note", IntegrationUtils.getFirstFieldOfType(new Ad(), String.class).getName());
        // The prefix is tested against the declared type: clicks is java.util.HashSet, while
        // impressions is declared as Set.
        assertEquals("clicks", IntegrationUtils.getFirstFieldWithPrefix(Ad.class, "java.util.Hash").getName());
        assertEquals(2, IntegrationUtils.getFields(new Ad()).length);
        // Ad declares two fields; the flag adds Base's three, so 2 + 3 = 5.
        assertEquals(5, IntegrationUtils.getFields(new Ad(), true).length);
        assertEquals("https://example.com/?id=7", IntegrationUtils.getFirstString(new Ad(), "id="));
        // With only the class, just the static VERSION can be read, so "." finds "1.2" even though
        // url also holds a dot.
        assertEquals("1.2", IntegrationUtils.getFirstString(Ad.class, "."));
        assertNull(IntegrationUtils.getFirstString(new Ad(), "absent"));
    }

    @Test
    public void jsonCopiesAcceptANullSourceAndCopyDeepOnRequest() throws Exception {
        JSONObject target = new JSONObject().put("a", 1);
        // A null source leaves the target as it was rather than throwing.
        IntegrationUtils.copyJSONEntries(target, null);
        assertEquals("{\"a\":1}", target.toString());

        JSONObject nested = new JSONObject().put("n", 1);
        JSONObject source = new JSONObject().put("inner", nested);
        JSONObject shallow = IntegrationUtils.copyJSONObject(source);
        JSONObject deep = IntegrationUtils.copyJSONObject(source, true);
        // Changing the nested object after copying tells the copies apart: the shallow copy shares
        // inner and sees 2, while the deep copy kept 1.
        nested.put("n", 2);
        assertEquals(2, shallow.getJSONObject("inner").getInt("n"));
        assertEquals(1, deep.getJSONObject("inner").getInt("n"));
    }
}
