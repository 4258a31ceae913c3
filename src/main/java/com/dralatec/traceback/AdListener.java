package com.dralatec.traceback;

/**
 * The app's listener for the ads that the SDK sees, handed in through AdEventTracker.setAdListener.
 */
public interface AdListener {
    void adDisplayed(String integration, Advertising.AdType adType);

    void adClosed(String integration, Advertising.AdType adType);
}
