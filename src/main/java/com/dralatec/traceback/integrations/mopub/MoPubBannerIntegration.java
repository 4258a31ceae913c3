/*
 * Tracks MoPub banner ads by listening for local displayed and clicked events on banner web views,
 * reading each ad's AdResponse out of MoPub objects by reflection, and reposting the results as
 * ad-level displayed, clicked and click-extra events. The constructor registers both listeners and
 * passes view setup data to IntegrationUtils. Each ad is keyed by the event's ad hash or, failing
 * that, the web view's hash code. The display handler resets adClicked and pendingEvents for that
 * key and may store advertiser data there, which the click handler later merges in. Event names,
 * JSON keys and log texts are built by decodeString from one shared byte table.
 */
package com.dralatec.traceback.integrations.mopub;

import android.text.TextUtils;
import android.webkit.WebView;

import com.mopub.common.AdReport;
import com.mopub.mobileads.AdAlertGestureListener;
import com.mopub.mobileads.BaseHtmlWebView;
import com.mopub.mobileads.HtmlBannerWebView;
import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.ViewGestureDetector;
import com.mopub.mraid.MraidBridge;
import com.mopub.mraid.TBMraidBridge;
import com.mopub.network.AdResponse;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-ad state lives in adClicked here and in pendingEvents, both keyed by the same ad key string.
 */
@SuppressWarnings("FieldCanBeLocal")
final class MoPubBannerIntegration extends MoPubListener {

    /**
     * Both handlers are registered as soon as an instance is built, each under its base event name
     * plus the same two decoded suffixes.
     */
    MoPubBannerIntegration() {

            /*
                Handling Banner Impression / Displayed:
                the ad data is read from the AdReport held by the banner's view.
             */
        IntegrationUtils.setupViewListeners(buildAdData());
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED
                        + decodeString(stringData[23], (byte) (stringData[23] | 0x3b), stringData[23])
                        + decodeString(stringData[34], stringData[103], 278),
                new LocalEvent() {
                    @Override
                    public void onEvent(JSONObject eventData, Object... params) {
                        // Parameter 0 is cast straight to WebView, so a caller must pass the
                        // banner's web view first.
                        WebView webView = (WebView) getParam(0, params);
                        // The response is reached through the view's MRAID bridge or gesture
                        // listener, depending on the view's class.
                        AdResponse adResponse = findAdResponse(webView);
                        // findAdResponse has reported why the response could not be read.
                        if (adResponse == null) {
                            return;
                        }
                        JSONObject adData = responseJson(adResponse);

                        // The impression fields are merged with the response fields, so the posted
                        // data carries both.
                        JSONObject impressionJson = impressionJson(adResponse);
                        IntegrationUtils.copyJSONEntries(adData, impressionJson);

                        // Without an ad hash in the event, a view whose hashCode is 12345 gets the
                        // key "12345", and the click handler derives the same key the same way.
                        String adId = eventData.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "" + webView.hashCode());
                        // A new display resets the ad to not clicked and drops advertiser data
                        // stored for an earlier display under the same key.
                        adClicked.put(adId, false);
                        pendingEvents.remove(adId);

                        String urlKey = decodeString(stringData[19], stringData[49], (short) (stringData[49] | 0xc2));
                        // The redirect URL is read first from the ad data; only if that decodes to
                        // null is the response's click tracking URL tried.
                        String destinationUrl = decodeRedirectUrl(adData.optString(urlKey));
                        if (destinationUrl == null) {
                            destinationUrl = decodeRedirectUrl(adResponse.getClickTrackingUrl());
                        }

                        // Advertiser data is only built when some destination URL was found.
                        JSONObject advertiserData = destinationUrl != null
                                ? advertiserJson(destinationUrl, adResponse.getClickTrackingUrl())
                                : null;
                        // Advertiser data is kept only if it has a final URL, destination URL or
                        // advertiser id; otherwise nothing is stored for the key.
                        if (null != advertiserData &&
                                (advertiserData.has(LocalEventConsts.EVENT_KEY_FINAL_URL) ||
                                        advertiserData.has(LocalEventConsts.EVENT_KEY_DESTINATION_URL) ||
                                        advertiserData.has(LocalEventConsts.EVENT_KEY_ADVERTISER_ID))) {

                            pendingEvents.put(adId, advertiserData);
                            IntegrationUtils.copyJSONEntries(eventData, advertiserData);
                        }

                        // After the removal above, this entry can only be what was stored in this
                        // call.
                        if (pendingEvents.get(adId) != null){
                            IntegrationUtils.copyJSONEntries(eventData, (JSONObject) pendingEvents.get(adId));
                        }

                        // The posted data is the event data tagged as a banner with the ad unit id
                        // and the ad data.
                        LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED,
                                addAdEventData(eventData, Advertising.AdType.BANNER,
                                        adResponse.getAdUnitId(), adData));
                    }
                });

            /* OVERALL CALL FLOW FOR CLICK ON BANNER
            * 1. Checks whether the view is an MraidBridge or an HtmlBannerWebView to see if it was actually clicked.
            * 2. Then takes the AdResponse out of the view's AdReport.
            * 3. A click on a matching click URL is posted as an ad click; further clicks on the same ad
            *    are posted as click_extra.
            * */

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLICKED
                        + decodeString(stringData[23], (byte) (stringData[23] | 0x3b), stringData[23])
                        + decodeString(stringData[34], stringData[103], 278),
                new LocalEvent() {
                    @Override
                    public void onEvent(JSONObject eventData, Object... params) {
                        WebView webView = (WebView) getParam(0, params);

                        boolean shouldProcess;
                        // A click is handled only when MoPub's own state for the view reports one:
                        // the MRAID bridge for MRAID views, wasClicked for HTML banner views.
                        if (webView instanceof MraidBridge.MraidWebView) {
                            shouldProcess = TBMraidBridge.isClicked(findMraidBridge(webView));
                        } else if (webView instanceof HtmlBannerWebView) {
                            shouldProcess = ((HtmlBannerWebView) webView).wasClicked();
                        } else {
                            // Any other view class is logged with its class and ignored.
                            LogUtils.LogError(decodeString((byte) -stringData[302], stringData[309], stringData[23]),
                                    decodeString((short) 55, 48, 108) + String.valueOf(webView.getClass()));
                            shouldProcess = false;
                        }
                        if (!shouldProcess) {
                            return;
                        }

                        AdResponse adResponse = findAdResponse(webView);
                        if (adResponse == null) {
                            return;
                        }
                        // The click payload is built the same way as the display payload, but
                        // without impression data.
                        JSONObject adData = addAdEventData(eventData, Advertising.AdType.BANNER,
                                adResponse.getAdUnitId(), responseJson(adResponse));

                        // An empty click URL or one without the decoded prefix skips to the
                        // branches below.
                        String destUrl = eventData.optString(LocalEventConsts.EVENT_KEY_CLICK_URL);
                        String key = eventData.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "" + webView.hashCode());
                        if (!TextUtils.isEmpty(destUrl) && destUrl.startsWith(decodeString(stringData[68], stringData[49], -stringData[31]))) {
                            // A matching click URL marks the ad clicked, so later clicks on the
                            // same key that don't match the prefix are posted as click extra.
                            adClicked.put(key, true);
                            // Advertiser data stored at display time is merged in when present.
                            if (pendingEvents.get(key) != null){
                                IntegrationUtils.copyJSONEntries(adData, (JSONObject) pendingEvents.get(key));
                                LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, adData);
                            }else {
                                LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, adData);
                            }
                        }else if(adClicked.get(key) != null && ((Boolean) adClicked.get(key)).booleanValue()){
                            LocalEventManager.post(LocalEventConsts.EVENT_CLICK_EXTRA, adData);
                        }else if(pendingEvents.get(key) != null){
                            IntegrationUtils.copyJSONEntries(adData, (JSONObject) pendingEvents.get(key));
                            LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, adData);
                        }else {
                            LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, adData);
                        }

                    }
                });
    }

    /**
     * Builds the static view setup object: the MoPubView class name, decoded key/value pairs, one
     * flag set to true and one key with an empty string value.
     */
    private static JSONObject buildAdData() {
        JSONObject adData = new JSONObject();
        try {
            adData.put(decodeString(stringData[22], stringData[29], 300), MoPubView.class.getName());
            adData.put(decodeString(stringData[11], stringData[29], 195), decodeString(stringData[49], stringData[97], stringData[14]));
            adData.put(decodeString(stringData[68], stringData[11], stringData[68]), decodeString(stringData[34], stringData[103], 278));
            adData.put(decodeString(stringData[5], stringData[23], stringData[9]), true);

            String emptyValueKey = decodeString(stringData[49], stringData[23], (short) (stringData[23] | 0x11e));
            adData.put(emptyValueKey, "");

        } catch (JSONException e) {
            // A JSONException is logged and the object is returned with whatever entries were put
            // before the failure.
            LogUtils.LogError(decodeString((byte) -stringData[302], stringData[309], stringData[23]), decodeString(stringData[106], 48, 230) + e + decodeString(stringData[56], stringData[59], 268) + e.getLocalizedMessage());
        }
        return adData;
    }

    // Reads the AdResponse from the AdReport held by the view's MRAID bridge or gesture listener.
    private static AdResponse findAdResponse(WebView webView){
        // Null is returned whenever any reflective step fails.
        AdResponse adResponse = null;
        try {
            Object reportHolder;
            if (webView instanceof MraidBridge.MraidWebView) {
                // For MRAID views the bridge itself holds the AdReport.
                reportHolder = findMraidBridge(webView);
            } else if (webView instanceof HtmlBannerWebView) {
                // HTML banners keep their gesture detector in a field of BaseHtmlWebView, found by
                // IntegrationUtils.getFirstFieldWithPrefix from the ViewGestureDetector class
                // name.
                Field detectorField = IntegrationUtils.getFirstFieldWithPrefix(BaseHtmlWebView.class,
                        ViewGestureDetector.class.getName());
                detectorField.setAccessible(true);
                ViewGestureDetector detector = (ViewGestureDetector) detectorField.get(webView);
                // The detector's AdAlertGestureListener field holds the AdReport for HTML banners.
                Field listenerField = IntegrationUtils.getFirstFieldOfType(detector, AdAlertGestureListener.class);
                listenerField.setAccessible(true);
                reportHolder = listenerField.get(detector);
            } else {
                // For unknown view classes the holder stays null and the lookups below run on it;
                // any exception they throw is caught and reported.
                LogUtils.LogError(decodeString((byte) -stringData[302], stringData[309], stringData[23]),
                        decodeString(stringData[301], -stringData[38], 183) + String.valueOf(webView.getClass()));
                reportHolder = null;
            }
            // Two reflective steps follow: the first AdReport-typed field of the holder, then the
            // first AdResponse-typed field of that report.
            Field field = IntegrationUtils.getFirstFieldOfType(reportHolder, AdReport.class);
            field.setAccessible(true);
            AdReport report = (AdReport) field.get(reportHolder);
            field = IntegrationUtils.getFirstFieldOfType(report, AdResponse.class);
            field.setAccessible(true);
            adResponse = (AdResponse) field.get(report);
        } catch (Exception e) {
            // Failures are sent through IntegrationUtils.sendErrorForIntegration with the
            // exception, not only logged.
            IntegrationUtils.sendErrorForIntegration(decodeString((byte) -stringData[302], stringData[309], stringData[23]), decodeString(stringData[301], 48, 266) + e.getLocalizedMessage(), decodeString(stringData[18], stringData[103], -stringData[8]), e);
        }
        return adResponse;
    }

    /**
     * Reaches the bridge in two steps: a field of MraidWebView found from the MraidBridge class
     * name, then the first MraidBridge-typed field inside the object it holds; null on any
     * exception.
     */
    private static MraidBridge findMraidBridge(WebView webView){
        MraidBridge mraidBridge = null;
        try {
            Object bridgeFirst = null;
            Field f = IntegrationUtils.getFirstFieldWithPrefix(
                    MraidBridge.MraidWebView.class, MraidBridge.class.getName());
            f.setAccessible(true);
            bridgeFirst = f.get(webView);
            Field bridgeSecond = IntegrationUtils.getFirstFieldOfType(bridgeFirst, MraidBridge.class);
            bridgeSecond.setAccessible(true);
            mraidBridge = (MraidBridge)bridgeSecond.get(bridgeFirst);
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString((byte) -stringData[302], stringData[309], stringData[23]), decodeString(stringData[321], 48, 147) + e.getLocalizedMessage()
                    , decodeString(stringData[18], stringData[103], -stringData[8]), e);}
        return mraidBridge;
    }

    // Decodes an obfuscated string from stringData.
    private static String decodeString(short stringIndex, int key, int iterations) {
        // Builds stringIndex + 1 bytes; stringIndex is the last index, not the length.
        byte[] data = stringData;
        byte[] chars = new byte[stringIndex + 1];
        int position = 0;
        // The first output byte is 117 minus key.
        int value = 117 - key;
        // With a third argument n, the first table byte read is data[304 - n]; each later output
        // byte subtracts the next table byte from the previous value and adds 1.
        iterations = 303 - iterations;
        while (true) {
            iterations++;
            chars[position] = (byte) value;
            if (position == stringIndex) {
                // String(byte[], 0) sets each char's high byte to zero, so every byte maps to one
                // char in 0 to 255; intern returns the shared instance for equal texts.
                return new String(chars, 0).intern();
            }
            // Table reads move forward one byte per output byte, so the string's length fixes how
            // far past the start the decoder reads.
            value = value - data[iterations] + 1;
            position++;
        }
    }

    /**
     * Shared input for every decodeString call; its entries are also read directly as keys,
     * indexes and counts at the call sites.
     */
    private static final byte[] stringData = {42, -43, 118, -26, -2, 15, -18, 5, -17, 53, -40, 12, -17, 1, 38, -18, -11, 9, 4, 7, 29, -33, 14, 0, -2, -14, -33, 32, -36, 20, 33, -30, -12, 1, 10, -12, -12, 14, -44, 1, 4, -2, 83, -70, 3, -14, 1, 12, -4, 8, 72, -32, -34, 19, -18, -10, 2, -2, -1, 85, -69, -11, 4, 3, 78, -54, -13, 4, 13, -18, 5, -17, 62, 27, -44, 1, 4, -2, 83, -66, -14, 14, 5, -18, 12, -4, 8, 72, -82, 15, -14, 0, 6, 81, -79, 16, -16, 18, -11, -5, 58, 27, -2, 40, -35, -2, 28, -28, 7, -2, 15, -18, 5, -17, 40, -16, -1, -7, 11, -5, 3, -36, -5, 16, -1, -10, 18, -18, 12, -5, 2, 79, -68, -12, 1, 4, -2, 83, -69, -8, -2, 83, -65, 2, -12, 1, 10, -12, 83, -78, 10, 71, -83, -4, 10, 12, 70, -44, 1, 4, -2, 83, -70, 3, -14, 1, 12, -4, 8, 72, -44, -36, 18, -7, 6, 35, -47, 10, 6, -2, 3, 70, -69, -11, 4, 3, 78, -54, -13, 4, 13, -18, 5, -17, 62, 27, -44, 1, 4, -2, 83, -66, -4, 4, 3, -7, 3, -4, 8, 72, -72, 4, 71, -65, 2, -12, 1, 10, -12, 83, -86, 23, -17, 84, -66, -8, 4, 7, -7, 7, 2, 69, -69, -8, -2, 83, -65, 2, -12, 1, 10, -12, 83, -78, 10, 71, -83, -4, 10, 12, 70, 3, 15, 15, -13, 4, 13, -18, 5, -17, 53, -40, 4, 5, -8, -5, -11, 3, 64, -62, -1, 0, -4, 20, -4, 18, -7, 6, 43, 12, 1, -53, -18, 9, 16, -12, 11, -33, 32, -36, 20, -4, -5, 16, -1, -10, 18, -18, 12, -5, 2, 36, -25, -19, 5, 1, 3, 2, 12, 34, -44, -33, 32, -36, 20, 33, -30, -12, 1, 10, -12, 39, -28, -9, 0, 16, -8, 10, -12};
    /**
     * Maps an ad key to a Boolean: false after display, true after a click on a matching URL.
     */
    private HashMap adClicked = new HashMap();

}
