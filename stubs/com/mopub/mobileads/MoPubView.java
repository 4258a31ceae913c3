// Stand-in for the MoPub SDK class com.mopub.mobileads.MoPubView: only what the integration uses.
package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

    public MoPubView(Context context) {
        super(context);
    }
}
