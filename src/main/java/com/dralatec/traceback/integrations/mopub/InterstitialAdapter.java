package com.dralatec.traceback.integrations.mopub;

import android.app.Activity;

import com.mopub.mobileads.MraidVideoPlayerActivity;
import com.mopub.mobileads.VastVideoConfig;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventManager;

import org.json.JSONObject;

/**
 * Tracks the rewarded videos of MraidVideoPlayerActivity, which MoPubActivityIntegration leaves
 * out. It handles the display and close events of MoPubActivityIntegration's activity listeners,
 * under the names MoPubActivityIntegration registered them with; when that integration was not
 * created, there are no such events.
 */
final class InterstitialAdapter extends MopubAdTracker {

    InterstitialAdapter() {
        if (MoPubActivityIntegration.displayedEventName == null) {
            return;
        }

        LocalEventManager.register(MoPubActivityIntegration.displayedEventName, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject eventJson, Object... params) {
                trackAdDisplayed(eventJson, (Activity) getParam(1, params));
            }
        });

        LocalEventManager.register(MoPubActivityIntegration.closedEventName, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject eventJson, Object... params) {
                trackAdClosed(eventJson, (Activity) getParam(1, params));
            }
        });
    }

    @Override
    final Advertising.AdType getAdType() {
        return Advertising.AdType.REWARDED_VIDEO;
    }

    @Override
    final boolean isAdActivity(Activity activity) {
        if (!isRewardedVideo(activity)) {
            return false;
        }
        trackVastVideo((MraidVideoPlayerActivity) activity, getVastVideoConfig(activity));
        registerClickReceiver(activity);
        return true;
    }

    /**
     * The close of any other activity belongs to MoPubActivityIntegration and is not posted here.
     */
    @Override
    final boolean isAdClosing(Activity activity) {
        return !isRewardedVideo(activity);
    }

    private static boolean isRewardedVideo(Activity activity) {
        if (!(activity instanceof MraidVideoPlayerActivity)) {
            return false;
        }
        VastVideoConfig config = getVastVideoConfig(activity);
        return config != null && config.isRewardedVideo();
    }
}
