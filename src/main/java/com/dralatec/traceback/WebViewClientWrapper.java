package com.dralatec.traceback;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Stands in for an ad WebView's own client: the client is still called, and the SDK is told of
 * each navigation (a click) and each loaded page.
 */
public class WebViewClientWrapper extends WebViewClient {

    private final WebViewClient wrapped;

    public WebViewClientWrapper(WebViewClient wrapped) {
        this.wrapped = wrapped != null ? wrapped : new WebViewClient();
    }

    public WebViewClient getWrappedWebViewClient() {
        return wrapped;
    }

    protected void onNavigation(WebView view, String url) {
    }

    protected void onLoaded(WebView view, String url) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        onNavigation(view, url);
        return wrapped.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        onNavigation(view, request.getUrl().toString());
        return wrapped.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        wrapped.onPageFinished(view, url);
        onLoaded(view, url);
    }
}
