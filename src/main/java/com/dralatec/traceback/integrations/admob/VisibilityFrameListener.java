/*
 * Watches frame changes for an ad view that was not yet visible when its display was processed.
 * Once the attached view becomes visible, it posts the display event with that moment's time and
 * unregisters. If the view loses its parent first, it drops the ad's hash from the shown set so a
 * later display can be reported, and unregisters.
 */
package com.dralatec.traceback.integrations.admob;

import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.adevents.TrackingManager;

final class VisibilityFrameListener implements FrameListener {
	private DelayedDisplayRunnable parent;

	VisibilityFrameListener(DelayedDisplayRunnable parent) {
		this.parent = parent;
	}

	@Override
	public final void onFrameChanged() {
		// The parent check comes first, so a detached view is dropped whatever isViewVisible would
		// say. An attached but hidden view leaves the listener registered for later frames.
		if (parent.outer.view.getParent() != null) {
			if (IntegrationUtils.isViewVisible(this.parent.outer.view)) {
				long timestamp = IntegrationUtils.currentTimeInMilis();
				parent.outer.outer.getHandler().post(new
					AdEventRunnable(parent.outer.outer, this.parent.outer.data, timestamp, this.parent.adData,
						this.parent.advertiserData, LocalEventConsts.EVENT_AD_DISPLAYED, this.parent.adId));
				TrackingManager.removeFrameListener(this);
			}
		} else {
			parent.outer.outer.unmarkAdShown(this.parent.adHash);
			TrackingManager.removeFrameListener(this);
		}

	}
}
