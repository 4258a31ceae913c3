/*
 * Finds views of a class named at construction inside the views reported by FrameDispatcherBridge,
 * and drives TrackerBase tracking for them. On attach, the first matching descendant not already
 * in the weak map is recorded, the base state is reset and the view's hash is added. When web view
 * or page tracking is on, a web view inside it is registered at once or after a later layout pass.
 * On detach, a recorded ad view is dropped from the map and untracked. configure stores the class
 * prefix that findWebView uses.
 */
package com.dralatec.traceback.adevents;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dralatec.traceback.LogUtils;

import java.util.List;
import java.util.WeakHashMap;

/**
 * Tracks ad views of a given class and the web views found inside them.
 */
public final class WebViewAdTracker extends TrackerBase {

    private static char xorKey = '\uba9f';
    private static int counter = 1;

    private String webViewClassPrefix;

    private Class targetClass;
    /**
     * The weak keys let ad views be collected without a detach callback, and the map keeps one ad
     * view from being tracked twice across repeated attach callbacks.
     */
    private WeakHashMap<View, Boolean> trackedViews = new WeakHashMap<View, Boolean>();

    /**
     * @param className the class of the ad view to search for.
     * @param tag passed on to the base tracker.
     */
    public WebViewAdTracker(final String className, final String tag) {
        super(tag);

        // If the class cannot be loaded, the constructor logs and returns before registering any
        // lifecycle callback, so this tracker never sees attach or detach events.
        try {
            targetClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            LogUtils.LogDebug(decodeString("", "\0\0\0\0", 0, "", '\u08b1').intern(),
                    decodeString("", "\0\0\0\0", 1398224498, "", '\u4650').intern() + className
                            + decodeString("", "\0\0\0\0", 0, "", '\ub99e').intern()
                            + e.getLocalizedMessage());
            return;
        }
        FrameDispatcherBridge bridge = FrameDispatcherBridge.getInstance();
        FrameDispatcherBridge.ViewLifecycleCallback callback = new FrameDispatcherBridge.ViewLifecycleCallback() {
            @Override
            public final void onAttached(View v) {
                View adView = findChildOfType(v, targetClass);
                if (adView != null && !trackedViews.containsKey(adView)) {
                    trackedViews.put(adView, true);
                    WebViewAdTracker.this.reset();

                    WebViewAdTracker.this.addHash(Integer.toHexString(adView.hashCode()));
                    if (isWebViewTracking() || isPageTracking()) {
                        WebView wv = WebViewAdTracker.this.findWebView(adView);
                        // When there is no web view yet, a ViewLayoutWatcher registers it on a
                        // later layout pass, and the ad view is tracked without one for now.
                        if (wv == null) {
                            // The web view may be added later; wait for a layout pass to pick it up.
                            adView.addOnLayoutChangeListener(new ViewLayoutWatcher(WebViewAdTracker.this, adView));
                            WebViewAdTracker.this.trackView(null, adView);
                        } else {
                            WebViewAdTracker.this.registerWebView(wv);
                            WebViewAdTracker.this.trackView(wv, adView);
                        }
                    } else {
                        WebViewAdTracker.this.trackView(null, adView);
                    }
                }
            }

            @Override
            public final void onDetached(View v) {
                View adView = findChildOfType(v, targetClass);
                // remove returns null for an ad view that was never recorded, so a detach of an
                // untracked view untracks nothing. The detached view v is passed on, not adView.
                if (adView != null && trackedViews.remove(adView) != null) {
                    untrackView(getAdTag(), v);
                }
            }
        };
        // Posting to the main looper registers the callback on the UI thread once this constructor
        // has returned.
        new Handler(Looper.getMainLooper()).post(new CallbackRegistrationTask(bridge, callback));
    }

    final void configure(String adType, boolean enabled, List<String> whitelist, String webViewClassPrefix, boolean alwaysParentClass, List<String> blacklist) {
        // The base call takes blacklist before alwaysParentClass, which differs from this method's
        // parameter order.
        super.configure(adType, enabled, whitelist, blacklist, alwaysParentClass, null, false);
        this.webViewClassPrefix = webViewClassPrefix;
    }

    /**
     * Searches depth-first in child order and checks each child before descending into it; the
     * view passed in is never tested itself. For example, if child 0 is a group holding a match
     * and child 1 matches directly, child 0's descendant is returned. A non-group or a subtree
     * with no match gives null.
     */
    private View findChildOfType(View v, Class cls) {
        if (v instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) v;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (cls.isAssignableFrom(child.getClass())) {
                    return child;
                }
                child = findChildOfType(child, cls);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    // Decodes an obfuscated string constant using a rolling key and mixing state.
    private static String decodeString(String encrypted, String state, int stateOffset, String key, char keyMask) {
        char[] keyChars = key.toCharArray();
        char[] stateChars;
        // Both branches read the same state, so the counter check does not change the result.
        if ((counter + 95) % 2 != 0) {
            stateChars = state.toCharArray();
        } else {
            stateChars = state.toCharArray();
        }
        char[] data = encrypted.toCharArray();

        char[] keyState = (char[]) keyChars.clone();
        char[] mixState = (char[]) stateChars.clone();
        // The first key char is masked and the third state char is shifted by stateOffset. Each
        // output char is then the data char XOR keyState[(i + 3) % 4], taken after ArrayMixer.mix
        // for that index, and XOR xorKey.
        keyState[0] ^= keyMask;
        mixState[2] += (char) stateOffset;

        int length = data.length;
        char[] result = new char[length];

        for (int i = 0; i < length; i++) {
            ArrayMixer.mix(keyState, mixState, i);
            result[i] = (char) ((long) (data[i] ^ keyState[(i + 3) % 4]) ^ xorKey);
        }

        return new String(result);
    }

    final WebView findWebView(View v) {
        // Returns the first view collectViews reports under the configured prefix, or null when it
        // finds none.
        List webViews = TrackingManager.collectViews(v, WebView.class, webViewClassPrefix, true, false);
        return webViews.size() > 0 ? (WebView) webViews.get(0) : null;
    }

    @Override
    protected final void onWebViewReady(WebView webView) {
        // Web view readiness reaches the base tracker only while web view tracking is enabled.
        if (isWebViewTracking()) {
            super.onWebViewReady(webView);
        }
    }

    @Override
    protected final boolean isTrackingEmpty() {
        // This is empty only when no ad view is currently recorded from an attach callback.
        return trackedViews.isEmpty();
    }

    @Override
    protected final boolean isLayoutPending() {
        return false;
    }
}
