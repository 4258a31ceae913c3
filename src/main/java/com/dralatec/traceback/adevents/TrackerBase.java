package com.dralatec.traceback.adevents;

import android.text.TextUtils;
import android.webkit.WebView;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.WebViewClientWrapper;

import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks one ad, shown in a WebView or a view, for the integration key it was created with: it
 * posts EVENT_INTG_AD_DISPLAYED, _DISPLAYED_EXTRA (the ad's page loaded), _CLICKED and _CLOSED
 * followed by EVENT_NAME_SEPARATOR and the key. The display, extra and close events carry the
 * WebView (or null) then the caller (the ad's activity or view); the click event carries the
 * WebView then its WebViewClientWrapper.
 */
public class TrackerBase {

    private static final String TAG = "TrackerBase";

    private final String tag;
    private String adType;
    private boolean webViewTracking = true;
    private List<String> whitelist;
    private List<String> blacklist;
    private boolean removeFromList;
    private String script;

    private final LinkedHashSet<String> hashes = new LinkedHashSet<String>();
    private final WeakHashMap<WebView, Boolean> registered = new WeakHashMap<WebView, Boolean>();
    private WeakReference<WebView> currentWebView = new WeakReference<WebView>(null);
    private WeakReference<Object> caller = new WeakReference<Object>(null);
    private JSONObject pendingExtras;

    public TrackerBase(String tag) {
        this.tag = tag;
    }

    /**
     * @param whitelist      when given, only navigations to these URL prefixes are clicks
     * @param blacklist      navigations to these URL prefixes are never clicks
     * @param webView        the WebView to track, if it is known
     * @param removeFromList stop looking for WebViews on layout changes once one is found
     */
    final void configure(String adType, boolean enabled, List<String> whitelist, List<String> blacklist,
                         boolean alwaysParentClass, WebView webView, boolean removeFromList) {
        this.adType = adType;
        this.webViewTracking = enabled;
        this.whitelist = whitelist;
        this.blacklist = blacklist;
        this.removeFromList = removeFromList;
        if (webView != null) {
            currentWebView = new WeakReference<WebView>(webView);
        }
    }

    /**
     * A script to run in each WebView this tracker registers.
     */
    public final void setScript(String script) {
        this.script = script;
    }

    public final String getAdTag() {
        return tag;
    }

    final boolean isWebViewTracking() {
        return webViewTracking;
    }

    final boolean isPageTracking() {
        return whitelist != null || blacklist != null;
    }

    final boolean tracksLayoutChanges() {
        return !removeFromList;
    }

    final void reset() {
        hashes.clear();
        currentWebView = new WeakReference<WebView>(null);
        pendingExtras = null;
    }

    final void addHash(String hash) {
        hashes.add(hash);
    }

    final WebView getCurrentWebView() {
        return currentWebView.get();
    }

    /**
     * Watches the WebView: its client is wrapped to see clicks and loaded pages, and the script runs.
     * A display that waited for a WebView is posted now.
     */
    public final void registerWebView(WebView webView) {
        currentWebView = new WeakReference<WebView>(webView);
        if (pendingExtras != null) {
            JSONObject extras = pendingExtras;
            pendingExtras = null;
            trackWithExtras(extras, webView, caller.get());
        }
        if (registered.put(webView, Boolean.TRUE) != null) {
            return;
        }
        webView.addOnLayoutChangeListener(new WebViewLayoutListener(this, webView));
        webView.setWebViewClient(new WebViewClientWrapper(webView.getWebViewClient()) {
            @Override
            protected void onNavigation(WebView view, String url) {
                if (!isDismissed() && !isTrackingEmpty() && isClick(url)) {
                    post(LocalEventConsts.EVENT_INTG_AD_CLICKED, LocalEventConsts.EVENT_KEY_CLICK_URL, url, view, this);
                }
            }

            @Override
            protected void onLoaded(WebView view, String url) {
                if (!isDismissed() && !isTrackingEmpty()) {
                    post(LocalEventConsts.EVENT_INTG_AD_DISPLAYED_EXTRA, LocalEventConsts.EVENT_KEY_FINAL_URL, url,
                            view, caller.get());
                }
            }
        });
        if (!TextUtils.isEmpty(script)) {
            webView.evaluateJavascript(script, null);
        }
    }

    /**
     * The ad is shown by the caller, in the WebView if one is known.
     */
    public final void trackView(WebView webView, Object caller) {
        onTrack(webView, caller);
    }

    /**
     * The ad that the caller showed is gone.
     */
    public final void untrackView(String tag, Object caller) {
        if (tag.equals(this.tag)) {
            onTrackEnd(getCurrentWebView(), caller);
        }
    }

    protected void onWebViewReady(WebView webView) {
        registerWebView(webView);
    }

    protected void onTrack(WebView webView, Object caller) {
        trackWithExtras(new JSONObject(), webView, caller);
    }

    /**
     * Posts the display with the extras in its data; while the WebView is awaited (see
     * isLayoutPending) the display waits for it.
     */
    protected final void trackWithExtras(JSONObject extras, WebView webView, Object caller) {
        this.caller = new WeakReference<Object>(caller);
        if (isTrackingDisabled()) {
            return;
        }
        if (webView == null && isLayoutPending()) {
            pendingExtras = extras;
            return;
        }
        JSONObject data = eventData();
        IntegrationUtils.copyJSONEntries(data, extras);
        LocalEventManager.post(eventName(LocalEventConsts.EVENT_INTG_AD_DISPLAYED), data, webView, caller);
    }

    protected void onTrackEnd(WebView webView, Object caller) {
        pendingExtras = null;
        LocalEventManager.post(eventName(LocalEventConsts.EVENT_INTG_AD_CLOSED), eventData(), webView, caller);
    }

    protected boolean isTrackingDisabled() {
        return false;
    }

    protected boolean isDismissed() {
        return false;
    }

    protected boolean isTrackingEmpty() {
        return false;
    }

    /**
     * Whether a display without a WebView waits for one.
     */
    protected boolean isLayoutPending() {
        return webViewTracking && getCurrentWebView() == null;
    }

    private boolean isClick(String url) {
        if (url == null) {
            return false;
        }
        if (blacklist != null) {
            for (String prefix : blacklist) {
                if (url.startsWith(prefix)) {
                    return false;
                }
            }
        }
        if (whitelist == null) {
            return true;
        }
        for (String prefix : whitelist) {
            if (url.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private void post(String event, String key, String value, Object... args) {
        JSONObject data = eventData();
        try {
            data.put(key, value);
        } catch (JSONException e) {
            LogUtils.LogError(TAG, "cannot put " + key, e);
        }
        LocalEventManager.post(eventName(event), data, args);
    }

    private String eventName(String event) {
        return event + LocalEventConsts.EVENT_NAME_SEPARATOR + tag;
    }

    private JSONObject eventData() {
        JSONObject data = new JSONObject();
        try {
            data.put(LocalEventConsts.EVENT_KEY_AD_HASH, TextUtils.join(",", hashes));
            data.put(LocalEventConsts.EVENT_KEY_TIMESTAMP, IntegrationUtils.currentTimeInMilis());
            if (!TextUtils.isEmpty(adType)) {
                data.put(LocalEventConsts.EVENT_KEY_AD_TYPE, adType);
            }
        } catch (JSONException e) {
            LogUtils.LogError(TAG, "cannot fill the event", e);
        }
        return data;
    }
}
