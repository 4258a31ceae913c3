// Stand-in for the MoPub SDK class com.mopub.mobileads.VastTracker: only what the integration uses.
package com.mopub.mobileads;

import java.io.Serializable;

public class VastTracker implements Serializable {
    private final String url;

    public VastTracker(String url) {
        this.url = url;
    }
}
