/*
 * Handles one display of a native ad view on the integration's handler thread. It finds the ad's
 * JSON data by reflection and uses the data's hash to skip ads already recorded. It looks up the
 * ad id and advertiser data, and looks up the siv string only while none is stored. It then hands
 * off to DelayedDisplayRunnable on the main looper, where visibility is checked.
 * VisibilityFrameListener removes the hash marked here if the view loses its parent before it is
 * seen.
 */
package com.dralatec.traceback.integrations.admob;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAdView;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.adevents.TrackingManager;

import org.json.JSONObject;

final class DisplayRunnable extends SafeRunnable {
	final NativeAdView view;
    final JSONObject data;
	final NativeAdIntegration outer;

	DisplayRunnable(NativeAdIntegration outer, NativeAdView view, JSONObject data) {
		super();
        this.outer = outer;
		this.view = view;
		this.data = data;
	}

	@Override
	public final void safeRun() {
		JSONObject adData = null;

		// Views with one child or none are not searched; adData then stays null and the rest of
		// safeRun does nothing.
		if (this.view != null && this.view.getChildCount() > 1) {
			IntegrationUtils.ObjectField field = TrackingManager.findObjectField(this.view, new JsonFieldChecker(this.outer),
					new AdDataFieldGetter(outer),
					outer.getDefaultPackages(), 6);

			if (field != null) {
				adData = (JSONObject) field.getValue();
			}

		}

		int adHash = 0;
		if (adData != null) {
			adHash = adData.hashCode();
		}

		// A null adData gives adHash 0 and the inner check stops it, so only found data whose hash
		// is not yet in the set goes on. Data that hashes to exactly 0 passes every time and is
		// never deduplicated.
		if (adHash == 0 || !outer.isAdShown(adHash)) {
			if (adData != null) {
				// The hash is marked before visibility is confirmed, so a second display of the
				// same ad that arrives while this one waits for visibility is skipped.
				outer.markAdShown(adHash);
				IntegrationUtils.ObjectField field = TrackingManager.findObjectField(this.view, new StringFieldChecker(outer),
				new AdIdFieldGetter(outer), outer.getDefaultPackages(), 8);

				String adId = null;
				if (field != null) {
					adId = (String) field.getValue();
				}

				JSONObject advertiserData = outer.findAdDataInView(this.view);

				// When the search finds nothing, an error is reported and null is stored, so the
				// lookup runs again on the next display.
				if (outer.getSiv() == null) {
					IntegrationUtils.ObjectField sivField = TrackingManager.findObjectField(this.view,
							new PrefixedStringChecker(outer), new SivFieldGetter(outer), outer.getDefaultPackages(), 5);

					String siv = null;
					if (sivField != null) {
						siv = (String) sivField.getValue();
					} else {
						final String errorTag = NativeAdIntegration.decodeString((short) 96, (byte) -NativeAdIntegration.encodedBytes3[78],
								(byte) NativeAdIntegration.encodedBytes3[94]);

						final String errorMessage = NativeAdIntegration.decodeString((short) (NativeAdIntegration.seedValue2 | 0x80),
								(byte) NativeAdIntegration.encodedBytes3[77], (byte) -NativeAdIntegration.encodedBytes3[268]);

						byte seed = (byte) NativeAdIntegration.encodedBytes3[6];
						IntegrationUtils.sendErrorForIntegration(errorTag, errorMessage,
								NativeAdIntegration.decodeString((short) 204, seed, (byte) (seed | 0x30)),
								new RuntimeException(NativeAdIntegration.decodeString((short) 296,
										(byte) (NativeAdIntegration.encodedBytes3[300] - 1),
										(byte) NativeAdIntegration.encodedBytes3[94])));
					}
					outer.setSiv(siv);
				}

				// A new Handler bound to the main looper is created for each display that gets
				// this far.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new DelayedDisplayRunnable(this, adHash, adId, adData, advertiserData));
			}
		}
	}
}
