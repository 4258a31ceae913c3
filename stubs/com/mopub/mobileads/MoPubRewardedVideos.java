// Stand-in for the MoPub SDK class com.mopub.mobileads.MoPubRewardedVideos: only what the integration uses.
package com.mopub.mobileads;

public class MoPubRewardedVideos {
}
