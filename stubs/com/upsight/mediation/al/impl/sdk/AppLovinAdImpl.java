// Stand-in for the alternative ad SDK class com.upsight.mediation.al.impl.sdk.AppLovinAdImpl.
package com.upsight.mediation.al.impl.sdk;

import com.upsight.mediation.al.sdk.AppLovinAd;
import com.upsight.mediation.al.sdk.AppLovinAdSize;
import com.upsight.mediation.al.sdk.AppLovinAdType;

/**
 * An ad whose id, size, type, video flag and click URL are fixed at construction and returned as
 * given.
 */
public class AppLovinAdImpl implements AppLovinAd {
    private final long adIdNumber;
    private final AppLovinAdSize size;
    private final AppLovinAdType type;
    private final boolean videoAd;
    private final String clickDestinationUrl;

    public AppLovinAdImpl(long adIdNumber, AppLovinAdSize size, AppLovinAdType type, boolean videoAd,
            String clickDestinationUrl) {
        this.adIdNumber = adIdNumber;
        this.size = size;
        this.type = type;
        this.videoAd = videoAd;
        this.clickDestinationUrl = clickDestinationUrl;
    }

    @Override
    public long getAdIdNumber() {
        return adIdNumber;
    }

    @Override
    public AppLovinAdSize getSize() {
        return size;
    }

    @Override
    public AppLovinAdType getType() {
        return type;
    }

    @Override
    public boolean isVideoAd() {
        return videoAd;
    }

    public String getClickDestinationUrl() {
        return clickDestinationUrl;
    }
}
