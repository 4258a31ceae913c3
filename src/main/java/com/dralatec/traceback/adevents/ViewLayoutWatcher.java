/*
 * Watches an ad view's layout passes until the tracker can find a web view inside it. At that
 * point it removes itself from the view and hands the web view to the tracker, so one watcher
 * registers a web view only once.
 */
package com.dralatec.traceback.adevents;

import android.view.View;
import android.webkit.WebView;

final class ViewLayoutWatcher implements View.OnLayoutChangeListener {

    private WebViewAdTracker tracker;
    private View view;

    ViewLayoutWatcher(WebViewAdTracker tracker, View view) {
        this.tracker = tracker;
        this.view = view;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        final WebView wv = tracker.findWebView(view);
        if (wv != null) {
            view.removeOnLayoutChangeListener(this);
            tracker.registerWebView(wv);
        }
    }
}
