// Stand-in for the MoPub SDK class com.mopub.mobileads.AdAlertGestureListener: only what the integration uses.
package com.mopub.mobileads;

import com.mopub.common.AdReport;

public class AdAlertGestureListener {
    private final AdReport adReport;

    public AdAlertGestureListener(AdReport adReport) {
        this.adReport = adReport;
    }
}
