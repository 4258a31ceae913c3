// Stand-in for the MoPub SDK class com.mopub.mobileads.VastVideoConfig: only what the integration uses.
package com.mopub.mobileads;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The constructor fixes all values and copies the tracker list, unlike MoPub's class, which fills
 * them in through setters.
 */
public class VastVideoConfig implements Serializable {
    private final boolean rewardedVideo;
    private final ArrayList<VastTracker> impressionTrackers;
    private final String clickThroughUrl;
    private final String dspCreativeId;
    private final String networkMediaFileUrl;

    public VastVideoConfig(boolean rewardedVideo, List<VastTracker> impressionTrackers, String clickThroughUrl,
                           String dspCreativeId, String networkMediaFileUrl) {
        this.rewardedVideo = rewardedVideo;
        this.impressionTrackers = new ArrayList<VastTracker>(impressionTrackers);
        this.clickThroughUrl = clickThroughUrl;
        this.dspCreativeId = dspCreativeId;
        this.networkMediaFileUrl = networkMediaFileUrl;
    }

    public boolean isRewardedVideo() {
        return rewardedVideo;
    }

    public List<VastTracker> getImpressionTrackers() {
        return impressionTrackers;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public String getDspCreativeId() {
        return dspCreativeId;
    }

    public String getNetworkMediaFileUrl() {
        return networkMediaFileUrl;
    }
}
