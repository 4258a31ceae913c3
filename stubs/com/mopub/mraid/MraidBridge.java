// Stand-in for the MoPub SDK class com.mopub.mraid.MraidBridge: only what the integration uses.
package com.mopub.mraid;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mopub.common.AdReport;

public class MraidBridge {
    private final AdReport adReport;
    private boolean clicked;

    public MraidBridge(AdReport adReport) {
        this.adReport = adReport;
    }

    // The view gets the bridge's client, which the view keeps too.
    public void attachView(MraidWebView webView) {
        webView.client = new MraidWebViewClient(this);
        webView.setWebViewClient(webView.client);
    }

    boolean isClicked() {
        return clicked;
    }

    public static class MraidWebView extends WebView {
        private MraidWebViewClient client;

        public MraidWebView(Context context) {
            super(context);
        }

        // A touch on the view counts as the user's click on the attached bridge.
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (client != null) {
                client.bridge.clicked = true;
            }
            return super.onTouchEvent(event);
        }
    }

    static class MraidWebViewClient extends WebViewClient {
        private final MraidBridge bridge;

        MraidWebViewClient(MraidBridge bridge) {
            this.bridge = bridge;
        }
    }
}
