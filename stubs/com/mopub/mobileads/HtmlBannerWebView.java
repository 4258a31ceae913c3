// Stand-in for the MoPub SDK class com.mopub.mobileads.HtmlBannerWebView: only what the integration uses.
package com.mopub.mobileads;

import android.content.Context;

import com.mopub.common.AdReport;

public class HtmlBannerWebView extends BaseHtmlWebView {

    public HtmlBannerWebView(Context context, AdReport adReport) {
        super(context, adReport);
    }
}
