// Stand-in for the MoPub SDK class com.mopub.network.AdResponse: only what the integration uses.
package com.mopub.network;

import java.io.Serializable;

/**
 * Built from seven strings through a public constructor, unlike MoPub's class, which is built
 * through its Builder; each getter returns its argument.
 */
public class AdResponse implements Serializable {
    private final String adUnitId;
    private final String adType;
    private final String networkType;
    private final String dspCreativeId;
    private final String impressionTrackingUrl;
    private final String clickTrackingUrl;
    private final String stringBody;

    public AdResponse(String adUnitId, String adType, String networkType, String dspCreativeId,
                      String impressionTrackingUrl, String clickTrackingUrl, String stringBody) {
        this.adUnitId = adUnitId;
        this.adType = adType;
        this.networkType = networkType;
        this.dspCreativeId = dspCreativeId;
        this.impressionTrackingUrl = impressionTrackingUrl;
        this.clickTrackingUrl = clickTrackingUrl;
        this.stringBody = stringBody;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getAdType() {
        return adType;
    }

    public String getNetworkType() {
        return networkType;
    }

    public String getDspCreativeId() {
        return dspCreativeId;
    }

    public String getImpressionTrackingUrl() {
        return impressionTrackingUrl;
    }

    public String getClickTrackingUrl() {
        return clickTrackingUrl;
    }

    public String getStringBody() {
        return stringBody;
    }
}
