/*
 * Builds and posts one ad event, either a display or a click, on the integration's handler thread.
 * The caller supplies the base parameters, the time captured when the event happened, the ad's
 * JSON data found by reflection, any advertiser data found in the view, the event name and the ad
 * id. safeRun copies the parameters and stamps the time. It then adds an ad hash, or a false flag
 * when there is no hash, merges URL details from appendUrlInfo, passes a fresh copy to
 * buildEventData and posts the result under the event name.
 */
package com.dralatec.traceback.integrations.admob;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.SafeRunnable;

import org.json.JSONException;
import org.json.JSONObject;

final class AdEventRunnable extends SafeRunnable {
	private JSONObject eventParams;
	private long timestamp;
	private JSONObject adInfo;
	private JSONObject extraParams;
	private String eventName;
	private String adId;
	private NativeAdIntegration outer;

	AdEventRunnable(NativeAdIntegration outer, JSONObject params, long timestamp, JSONObject adInfo, JSONObject extraParams, String eventName,
					String adId) {
		super();
		this.outer = outer;
        this.eventParams = params;
		this.timestamp = timestamp;
		this.adInfo = adInfo;
		this.extraParams = extraParams;
		this.eventName = eventName;
		this.adId = adId;
	}

	@Override
	public final void safeRun() {
		// Works on a copy because the same base parameter object is handed to both the display and
		// the click runnables of one ad view.
		JSONObject eventParams = IntegrationUtils.copyJSONObject(this.eventParams);

		int adHash = 0;

		try {
			// The timestamp is the one captured when the event was detected, not the time this
			// runnable happens to run on the handler thread.
			eventParams.put(LocalEventConsts.EVENT_KEY_TIMESTAMP, this.timestamp);
		} catch (JSONException ignored) {
		}


		if (this.adInfo != null) {
			adHash = this.adInfo.hashCode();
		}

		// A hash of 0 covers missing ad data and data whose hashCode is exactly 0; in both cases a
		// false flag is written under another key instead of a hash.
		if (adHash != 0) {
			try {
				// Hex form of the hash: 255 becomes "ff", and a negative hash is written unsigned,
				// so -1 becomes "ffffffff".
				eventParams.put(LocalEventConsts.EVENT_KEY_AD_HASH, Integer.toHexString(adHash));
			} catch (JSONException ignored) {
			}
		} else {
			try {
				eventParams.put(NativeAdIntegration.decodeString((short) 174,
						(byte) NativeAdIntegration.encodedBytes3[6],
						(byte) NativeAdIntegration.encodedBytes3[240]), false);
			} catch (JSONException ignored) {
			}
		}

		// This runs even when adInfo is null; appendUrlInfo then reports the failure from its
		// catch block and still returns whatever buildAdvertiserData produced.
		JSONObject advertiserData = NativeAdIntegration.appendUrlInfo(extraParams, adInfo);

		if (advertiserData != null) {
			IntegrationUtils.copyJSONEntries(eventParams, advertiserData);
		}

		// A separate copy goes to buildEventData.
		JSONObject params = this.outer.buildEventData(IntegrationUtils.copyJSONObject(eventParams),
				Advertising.AdType.NATIVE, this.adId, this.extraParams);

		LocalEventManager.post(this.eventName, params);

	}
}
