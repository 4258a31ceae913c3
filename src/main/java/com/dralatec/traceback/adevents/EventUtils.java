/*
 * Static helpers for the ad-event code: copying JSON objects, pulling identifiers out of store and
 * web links, reading a list view's scroll listener, and registering local events. The three link
 * extractors all go through parse. It returns null for an empty string or an opaque URI, so each
 * extractor returns null instead of failing on bad input.
 */
package com.dralatec.traceback.adevents;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.AbsListView;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import java.lang.reflect.Field;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventUtils {

    private static final String TAG = "EventUtils";

    private EventUtils() {
    }

    /**
     * The context is not used; the event is registered straight with LocalEventManager under the
     * given name.
     */
    static void registerLocalEvent(Context context, String name, LocalEvent event) {
        LocalEventManager.register(name, event);
    }

    static JSONObject cloneObject(JSONObject source) {
        JSONObject copy = new JSONObject();
        mergeInto(copy, source);
        return copy;
    }

    /**
     * Keys already in target are overwritten. A key whose put fails is logged and skipped, so the
     * remaining keys are still copied.
     */
    static void mergeInto(JSONObject target, JSONObject source) {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                target.put(key, source.opt(key));
            } catch (JSONException e) {
                LogUtils.LogError(TAG, "cannot copy " + key, e);
            }
        }
    }

    /**
     * The package name of an app store link (a store page's or market link's id parameter), else null.
     */
    public static String extractPackageName(String url) {
        Uri uri = parse(url);
        if (uri == null) {
            return null;
        }
        boolean market = "market".equals(uri.getScheme());
        boolean store = "play.google.com".equals(uri.getHost()) && uri.getPath() != null
                && uri.getPath().startsWith("/store/apps");
        return market || store ? uri.getQueryParameter("id") : null;
    }

    /**
     * The ASIN of an Amazon app store link, else null.
     */
    static String extractAmazonId(String url) {
        Uri uri = parse(url);
        if (uri == null) {
            return null;
        }
        boolean amazon = "amzn".equals(uri.getScheme())
                || (uri.getHost() != null && uri.getHost().matches("(.*\\.)?amazon\\.[a-z.]+"));
        return amazon ? uri.getQueryParameter("asin") : null;
    }

    /**
     * The host of a web link, without a leading "www.", else null.
     */
    static String extractDomain(String url) {
        Uri uri = parse(url);
        if (uri == null || uri.getHost() == null) {
            return null;
        }
        String host = uri.getHost();
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    static AbsListView.OnScrollListener getScrollListener(AbsListView view) {
        try {
            // This reads a private framework field. Any failure, such as the field being absent,
            // is logged and gives null, the same as a view with no listener.
            Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
            field.setAccessible(true);
            return (AbsListView.OnScrollListener) field.get(view);
        } catch (Exception e) {
            LogUtils.LogError(TAG, "cannot read the scroll listener", e);
            return null;
        }
    }

    private static Uri parse(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        // Opaque URIs such as "mailto:a@b" are rejected here because getQueryParameter throws on
        // them.
        return uri.isHierarchical() ? uri : null;
    }
}
