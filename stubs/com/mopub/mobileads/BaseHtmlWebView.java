// Stand-in for the MoPub SDK class com.mopub.mobileads.BaseHtmlWebView: only what the integration uses.
package com.mopub.mobileads;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.mopub.common.AdReport;

public class BaseHtmlWebView extends WebView {
    private final ViewGestureDetector viewGestureDetector;
    private boolean clicked;

    public BaseHtmlWebView(Context context, AdReport adReport) {
        super(context);
        viewGestureDetector = new ViewGestureDetector(new AdAlertGestureListener(adReport));
    }

    // A touch on the view counts as the user's click.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        clicked = true;
        return super.onTouchEvent(event);
    }

    public boolean wasClicked() {
        return clicked;
    }
}
