/*
 * Runs on the main looper after DisplayRunnable has accepted an ad as new, and decides when its
 * display event fires. If the ad view is already visible, it posts the display event at once with
 * the current time. Otherwise it registers a VisibilityFrameListener, which later either fires the
 * event or forgets the ad.
 */
package com.dralatec.traceback.integrations.admob;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.adevents.TrackingManager;

import org.json.JSONObject;

final class DelayedDisplayRunnable extends SafeRunnable {
	final int adHash;
	final String adId;
	final JSONObject adData;
	final JSONObject advertiserData;
	final DisplayRunnable outer;

	DelayedDisplayRunnable(DisplayRunnable outer, int adHash, String adId, JSONObject adData,
							JSONObject advertiserData) {
		super();
        this.outer = outer;
		this.adHash = adHash;
		this.adId = adId;
		this.adData = adData;
		this.advertiserData = advertiserData;
	}

	@Override
	public final void safeRun() {
		// A hidden view does not produce an event now; the frame listener takes over, and this
		// runnable's fields are reused when the event finally fires.
		if (!IntegrationUtils.isViewVisible(this.outer.view)) {
			// Not visible yet. Will wait for it to be shown.
			TrackingManager.addFrameListener(new VisibilityFrameListener(this));
		} else {
			// The time is taken when visibility is confirmed, not when the display was first
			// noticed.
			final long timestamp = IntegrationUtils.currentTimeInMilis();
			outer.outer.getHandler().post(new AdEventRunnable(outer.outer, this.outer.data, timestamp,
				                                    adData, advertiserData, LocalEventConsts.EVENT_AD_DISPLAYED, adId));
		}
	}
}
