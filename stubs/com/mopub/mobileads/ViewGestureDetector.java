// Stand-in for the MoPub SDK class com.mopub.mobileads.ViewGestureDetector: only what the integration uses.
package com.mopub.mobileads;

public class ViewGestureDetector {
    private final AdAlertGestureListener adAlertGestureListener;

    public ViewGestureDetector(AdAlertGestureListener adAlertGestureListener) {
        this.adAlertGestureListener = adAlertGestureListener;
    }
}
