// Stand-in for the MoPub SDK class com.mopub.common.AdReport: only what the integration uses.
package com.mopub.common;

import com.mopub.network.AdResponse;

import java.io.Serializable;

public class AdReport implements Serializable {
    private final AdResponse adResponse;

    public AdReport(AdResponse adResponse) {
        this.adResponse = adResponse;
    }
}
