// Stand-in for the MoPub SDK interface com.mopub.nativeads.ImpressionInterface: only what the integration uses.
package com.mopub.nativeads;

public interface ImpressionInterface {
    int getImpressionMinTimeViewed();
}
