/*
 * Runs when any wrapped asset view of a native ad is clicked and turns the click into an event. It
 * reads the ad view through a weak reference and finds the ad's JSON data and ad id string by
 * reflection. It also collects advertiser data from the view. It then hands all of this, with the
 * click time, to an AdEventRunnable on the integration's handler thread.
 */
package com.dralatec.traceback.integrations.admob;

import com.google.android.gms.ads.formats.NativeAdView;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.adevents.TrackingManager;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

final class ClickRunnable extends SafeRunnable {
	private WeakReference viewRef;
	private NativeAdIntegration outer;
	private NativeAdView view;
	private JSONObject params;

	ClickRunnable(NativeAdIntegration outer, NativeAdView view, JSONObject params) {
		super();
		this.viewRef = new WeakReference(view);
		this.outer = outer;
		this.view = view;
		this.params = params;
	}

	@Override
	public final void safeRun() {
		// If the view has already been garbage collected, the click is dropped and no event is
		// sent.
		NativeAdView view = (NativeAdView) this.viewRef.get();
		if (view != null) {
			JSONObject adData = null;
			// The JSON data search runs only for views with more than one child; otherwise adData
			// stays null and AdEventRunnable writes its no-hash flag.
			if (view != null && view.getChildCount() > 1) {
				// JsonFieldChecker accepts only a non-null JSONObject field that has a non-empty
				// string under its key, so an unrelated JSONObject field is not picked up.
				IntegrationUtils.ObjectField dataField = TrackingManager.findObjectField(view,
						new JsonFieldChecker(this.outer),
						new AdDataFieldGetter(this.outer),
						this.outer.getDefaultPackages(), 6);

				if (dataField != null) {
					adData = (JSONObject) dataField.getValue();
				}
			}

			// The ad id search runs even when the JSON search was skipped; adId stays null if no
			// matching String field is found.
			IntegrationUtils.ObjectField adIdField = TrackingManager.findObjectField(view,
					new StringFieldChecker(this.outer),
					new AdIdFieldGetter(this.outer),
					this.outer.getDefaultPackages(), 8);

			String adId;
			if (adIdField != null) {
				adId = (String) adIdField.getValue();
			} else {
				adId = null;
			}

			JSONObject advertiserData = this.outer.findAdDataInView(view);
			// The time is taken here, before posting, so the delay in the handler queue does not
			// shift the recorded click time.
			final long timestamp = IntegrationUtils.currentTimeInMilis();
			this.outer.getHandler().post(new AdEventRunnable(this.outer, params, timestamp, adData, advertiserData,
					LocalEventConsts.EVENT_AD_CLICKED, adId));
		}
	}
}
