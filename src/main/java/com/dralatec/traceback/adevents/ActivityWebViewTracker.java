/*
 * Tracks when an Activity of a configured class is shown and closed, reporting the start and end
 * of display through the base tracker and posting activity events. The constructor resolves the
 * target class, and configure stores the filters. Lifecycle callbacks then drive the shared flags:
 * saveState and restoreState carry the displayed flag across recreation, and trackActivity finds
 * WebViews and calls onTrack. The two finish callbacks call the base end-of-tracking when the
 * Activity is finishing. The displayed, pendingRestore, saved and hasBundle flags decide whether a
 * later call reports, re-reports silently or does nothing.
 */
package com.dralatec.traceback.adevents;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityWebViewTracker extends TrackerBase {

    private static long cipherKey = 6676168504682747637L;
    private static char[] cipherData = {};

    /**
     * Bundle key under which saveState stores the displayed flag and restoreState reads it back.
     */
    private static final String stateKey = decode('\0', 202, 28).intern();

    private String webViewClassPrefix;
    private boolean logHash;
    /**
     * Stays null if the class cannot be loaded, and then matchesClass returns false for every
     * name.
     */
    private Class targetClass;
    private int containerId;
    /**
     * When true only the identical class matches; otherwise subclasses of the target class match
     * too.
     */
    private boolean exactMatch;
    private boolean displayed = false;
    private boolean dismissed = false;
    /**
     * Set by trackActivity, and by restoreState when the display was open; the finish callbacks do
     * nothing while it is false.
     */
    private boolean pendingRestore = false;
    /**
     * Set by saveState and cleared by trackActivity; while set, onBeforeActivityFinish does not
     * end tracking.
     */
    private boolean saved = false;
    /**
     * Marks a restore from saved state, so trackActivity runs again even when displayed is already
     * true; cleared at the end of each trackActivity call.
     */
    private boolean hasBundle = false;

    ActivityWebViewTracker(String className, String eventName) {
        super(eventName);
        try {
            this.targetClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            LogUtils.LogError(decode('\u93de', 0, 30).intern(), decode('\0', 30, 29).intern() + className + decode('\ubb38', 59, 2).intern() + e.getLocalizedMessage());
        }
    }

    final void configure(String adType, boolean enabled, List<String> whitelist,
                         String webViewClassPrefix, int containerId, boolean logHash,
                         List<String> blacklist, boolean exactMatch, boolean alwaysParentClass,
                         boolean removeFromList) {
        // Shared filters go to the base tracker with null in its sixth slot; the WebView search
        // options are kept here.
        super.configure(adType, enabled, whitelist, blacklist, alwaysParentClass, null,
                removeFromList);
        this.webViewClassPrefix = webViewClassPrefix;
        this.containerId = containerId;
        this.logHash = logHash;
        this.exactMatch = exactMatch;
    }

    /**
     * Example: a recreated Activity whose saved bundle holds true sets displayed, pendingRestore
     * and hasBundle to true, so the next trackActivity repeats the search but onTrack reports it
     * without sending.
     */
    final void restoreState(Activity activity, Bundle savedInstanceState) {
        if(activity != null && matchesClass(activity.getClass().getName())) {
            dismissed = false;
            pendingRestore = false;
            if(savedInstanceState != null) {
                displayed = savedInstanceState.getBoolean(stateKey);
                if(displayed) pendingRestore = true;
                hasBundle = true;
            } else {
                displayed = false;
            }

        }
    }

    // Decodes an obfuscated string from the character table.
    private static String decode(char mask, int offset, int length) {
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            chars[index] = (char) (cipherData[offset + index] ^ index * cipherKey ^ mask);
        }
        return new String(chars);
    }

    final void saveState(Activity activity, Bundle outState) {
        if(activity != null && matchesClass(activity.getClass().getName())) {
            if(outState != null) {
                outState.putBoolean(stateKey, displayed);
            }

            // Set even when outState is null, which keeps onBeforeActivityFinish from ending
            // tracking until trackActivity runs again.
            saved = true;
        }
    }

    final void trackActivity(final Activity activity) {
        if (activity == null || !matchesClass(activity.getClass().getName())) return;

        sendEvent(decode('\0', 61, 11).intern(), activity.getClass().getName());
        saved = false;
        pendingRestore = true;

        // On a repeat call with displayed already true and no restored bundle, the search is
        // skipped, but hasBundle is still cleared below.
        if (!displayed || hasBundle) {
            if (!activity.isFinishing()) {
                reset();

                // The Activity's hash is recorded before any WebView search.
                addHash(Integer.toHexString(activity.hashCode()));

                // With neither WebView nor page tracking on, display is reported at once with no
                // WebView.
                if (!isWebViewTracking() && !isPageTracking()) {
                    onTrack(null, activity);
                    return;
                }

                final ArrayList<WebView> views = (ArrayList) TrackingManager.findViews(activity, WebView.class,
                        containerId, webViewClassPrefix, false, false);
                if (views.size() == 0 || tracksLayoutChanges()) {
                    // Look for WebViews again whenever the content view is laid out.
                    final View rootView = activity.findViewById(android.R.id.content);
                    if(rootView != null) {
                        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                final ArrayList<WebView> views = (ArrayList) TrackingManager.findViews(activity, WebView.class,
                                        containerId, webViewClassPrefix, false, false);

                                if(views.size() > 0) {
                                    final View rootView = activity.findViewById(android.R.id.content);
                                    // The listener removes itself after the first layout that
                                    // finds WebViews, unless layout changes are tracked; in that
                                    // case it processes the views on every layout.
                                    if(rootView != null && !tracksLayoutChanges()) {
                                        rootView.removeOnLayoutChangeListener(this);
                                    }

                                    processWebViews(views, logHash);
                                }
                            }
                        });
                    }
                    // Display is reported now without a WebView; the layout listener may register
                    // views later.
                    if (views.size() == 0) {
                        onTrack(null, activity);
                        return;
                    }
                }
                onTrack(processWebViews(views, logHash), activity);
            }
        }
        hasBundle = false;
    }

    /**
     * Callers pass only non-empty lists. Every view is registered, the first one becomes the
     * selected view, and its hash is logged when requested.
     */
    private WebView processWebViews(ArrayList<WebView> views, boolean logHash) {
        WebView selectedWebView = null;
        for (WebView webView : views) {
            if (selectedWebView == null) {
                selectedWebView = webView;
            }
            registerWebView(webView);
        }

        if (logHash) {
            addHash(Integer.toHexString(selectedWebView.hashCode()));
        }
        return selectedWebView;
    }

    @Override
    protected final void onWebViewReady(WebView webView) {
        // WebView readiness is ignored unless WebView tracking is on.
        if(!isWebViewTracking()) return;

        super.onWebViewReady(webView);
    }

    protected final void sendActivityEvent(Activity activity) {
        if (activity == null )
            return;

        if(!matchesClass(activity.getClass().getName())) return;

        // Posts an event for a matching Activity without touching the display flags.
        sendEvent(decode('\0', 72, 10).intern(), activity.getClass().getName());

    }

    protected final void checkClass(String className) {
        matchesClass(className);
    }

    protected final void onBeforeActivityFinish (Activity activity){
        if(activity == null || !matchesClass(activity.getClass().getName())) return;

        // Ends tracking only if tracking started and state was not saved since; unlike
        // onActivityFinish it does not require displayed.
        if(!pendingRestore || saved) return;

        if(activity.isFinishing()) {
            final WebView webView = getCurrentWebView();
            displayed = false;
            dismissed = true;
            super.onTrackEnd(webView, activity);
        }
    }

    protected final void onActivityFinish (Activity activity){
        if(activity == null || !matchesClass(activity.getClass().getName())) return;

        // Requires displayed, so an end already reported by onBeforeActivityFinish (which clears
        // displayed) is not reported twice.
        if(!pendingRestore || !displayed) return;

        if(activity.isFinishing()) {
            final WebView webView = getCurrentWebView();
            displayed = false;
            dismissed = true;
            super.onTrackEnd(webView, activity);
        }
    }

    private static void sendEvent(String eventName, String activity) {
        JSONObject msg = new JSONObject();
        try {
            // The message holds one field with the Activity's class name and is posted even if
            // this put fails.
            msg.put(decode('\u025a', 82, 7).intern(), activity);
        } catch (JSONException e) {
            LogUtils.LogError(decode('\u93de', 0, 30).intern(), decode('\u16f4', 97, 36).intern() + e.getLocalizedMessage());
        }
        ActivityProvider.getInstance().postEvent(eventName, msg);
    }

    private boolean matchesClass(String className) {
        Class inputClass;

        try {
            // The name is loaded at each call, so an unknown name logs an error and never matches.
            inputClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            LogUtils.LogError(decode('\u93de', 0, 30).intern(), decode('\0', 133, 37).intern() + className + decode('\ubb38', 59, 2).intern() + className);
            return false;
        }

        if (targetClass != null && exactMatch) {
            return targetClass.equals(inputClass);
        }

        return targetClass != null && targetClass.isAssignableFrom(inputClass);
    }

    @Override
    protected final void onTrack (WebView webView, Object caller){
        // The first report goes through normally; repeats are passed to the base with a
        // do-not-send flag so they are recorded without a second event.
        if(!displayed) {
            displayed = true;
            dismissed = false;
            super.onTrack(webView, caller);
        }
        else {
            final JSONObject extra = new JSONObject();
            try {
                extra.put(LocalEventConsts.EVENT_KEY_DO_NOT_SEND_EVENT, true);
            } catch (JSONException e) {
                LogUtils.LogError(decode('\u93de', 0, 30).intern(), decode('\0', 170, 32).intern() + e.getLocalizedMessage());
            }
            super.trackWithExtras(extra, webView, caller);
        }
    }

    @Override
    protected final void onTrackEnd (WebView webView, Object caller){
        // Clears displayed so that the next onTrack reports a new display in full.
        displayed = false;
        dismissed = true;
        super.onTrackEnd(webView, caller);
    }

    @Override
    protected final boolean isTrackingDisabled() {
        // This tracker never reports itself as disabled.
        return false;
    }

    @Override
    protected final boolean isDismissed() {
        // Set by the end-of-tracking paths and cleared by onTrack and restoreState.
        return dismissed;
    }
}
