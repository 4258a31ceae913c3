// Stand-in for the MoPub SDK class com.mopub.mobileads.MoPubInterstitial: only what the integration uses.
package com.mopub.mobileads;

public class MoPubInterstitial {
}
