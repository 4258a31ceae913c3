package com.dralatec.traceback.integrations.admob;

import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.ads.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.adevents.TrackingManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is an abstract class for all ad integrations based on internal a WebView object.
 */
abstract class AdViewIntegration extends AdMobIntegration {
    /**
     * This is the shared delta table for decodeString. Every index used in this file depends on
     * its exact contents and order, so entries must not be edited, inserted or reordered.
     */
    static final byte[] encodedBytes2 = {62, 16, -20, 96, 2, 14, 14, -14, 3, 12, -19, 4, -18, 52, -41, 3, 4, -9, -6, -45, 0, 3, -3, 82, -83, 14, -15, 0, 11, -5, 7, 71, -65, -3, 68, -83, 10, -17, 21, -3, 14, -19, 4, -18, 52, -41, 11, -18, 0, 37, -19, -12, 8, -12, 44, -35, 17, -22, -17, 21, -3, 14, -19, 4, -18, 39, -17, -2, -8, 10, -6, 2, -13, 13, -12, 2, 63, -57, -8, 0, 8, -5, 7, 55, -51, -13, 10, -14, 3, 6, 5, -12, 11, -1, 56, -52, -11, 54, -52, -8, 57, -77, 28, -8, 57, -52, 32, -29, -27, 77, 1, -5, -6, 15, -2, -11, 17, -19, 11, -6, 1, 35, -26, -20, -9, 31, -27, 38, -37, 4, 5, 2, -17, -45, 0, 3, -3, 82, -67, -15, 13, 4, -19, 11, -5, 7, 71, -83, 14, -15, -1, 5, 80, -80, 15, -17, 17, -12, -6, 57, 26, -13, 0, 3, -3};
    /**
     * This field is not final, so changing it alters every argument derived from it: decodeKey+1,
     * decodeKey+3 and decodeKey>>>1.
     */
    static int decodeKey = 47;
    /**
     * Constructor
     * @param integrationName The integration group name.
     */
    AdViewIntegration(String integrationName) {
        // Register for pre-initialization events.
        IntegrationUtils.setupViewListeners(buildViewListenerConfig(integrationName));

        // Subscribe to internal ad display events of this integration group.
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED + decodeString((byte)encodedBytes2[20], (short)(encodedBytes2[20] | 0x8e), 59) + integrationName, new LocalEvent() {
                    // The display handler caches advertiser data under the ad hash so the click
                    // handler can pick it up later. It then posts a display event whether or not
                    // an ad view was found.
                    @Override
                    public void onEvent(JSONObject data, Object... params) {
                        // Get the ad view hosting web view.
                        WebView adWebView = (WebView) getParam(0, params);
                        // Only clickedHashes is touched under this lock. pendingViews below is
                        // read and written outside it.
                        synchronized (clickedHashes) {
                            // Remove the hash from the clicked queue if it was there, since it's possible
                            // that it was displayed on the webview before this is possible.
                            clickedHashes.remove(data.optString(LocalEventConsts.EVENT_KEY_AD_HASH));
                        }
                        // See if we can find the web view in some ad view.
                        View adView = findAdView(adWebView);
                        // If no enclosing ad view is found, the ad listener is left as it is, but
                        // display data is still built and posted.
                        if (adView != null) {
                            // Just in case, clone the data object.
                            JSONObject updatedData = IntegrationUtils.copyJSONObject(data);
                            // Make sure not to reuse the same timestamp.
                            updatedData.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);

                            // Add the click source to the click data
                            try {
                                updatedData.put(LocalEventConsts.EVENT_KEY_CLICK_SOURCE, decodeString((byte)encodedBytes2[89], (short)(encodedBytes2[89] | 0x40), (byte)-encodedBytes2[12]));
                            } catch (JSONException e) {
                                // Shouldn't happen...
                            }

                            // Put the network unit id in the data.
                            putAdUnitField(updatedData, adWebView);
                            // Found an ad view!

                            // Now try to find its listener object.
                            AdListener listener = getAdListener(adView);
                            // Unwrapping first keeps a single wrapper level. Without it, each
                            // display would nest a new wrapper around the previous one.
                            if (listener instanceof AdListenerWrapper) {
                                // This ad listener is already wrapped, unwrap it before wrapping again.
                                listener = ((AdListenerWrapper)listener).getListener();
                            }

                            // Link the ad view object with the data of its hosting webview.
                            setAdListener(adView, new AdListenerWrapper(AdViewIntegration.this, adWebView, updatedData, listener, resolveAdUnitId(adWebView), getAdType()));
                        }

                        // Look for advertiser data in the ad view host.
                        JSONObject advertiserData = findAdDataInView(adWebView);

                        // Make sure there's nothing in the pending views for this hash.
                        pendingViews.remove(data.optString(LocalEventConsts.EVENT_KEY_AD_HASH));

                        // Advertising data can come in data from the event, or we need to build it up first.
                        JSONObject advertiserUnitData = null;
                        // Advertiser data is built from the view only when the event has none of
                        // these three keys. Otherwise the event data itself is cached.
                        if(!data.has(LocalEventConsts.EVENT_KEY_FINAL_URL) &&
                                !data.has(LocalEventConsts.EVENT_KEY_DESTINATION_URL) &&
                                !data.has(LocalEventConsts.EVENT_KEY_ADVERTISER_ID)) {
                            advertiserUnitData = buildAdvertiserData(advertiserData);
                            // When buildAdvertiserData returns null nothing is cached, and the
                            // earlier remove leaves this hash absent.
                            if (advertiserUnitData != null) {
                                IntegrationUtils.copyJSONEntries(advertiserUnitData, data, true);
                                IntegrationUtils.copyJSONEntries(advertiserUnitData, advertiserData);
                                // Place them in the pending queue, waiting for the click event, which
                                // should follow.
                                pendingViews.put(data.optString(LocalEventConsts.EVENT_KEY_AD_HASH), advertiserUnitData);
                            }
                        } else {
                            advertiserUnitData = IntegrationUtils.copyJSONObject(data, true);
                            IntegrationUtils.copyJSONEntries(advertiserUnitData, advertiserData);
                            pendingViews.put(data.optString(LocalEventConsts.EVENT_KEY_AD_HASH), advertiserUnitData);
                        }

                        // Build the display event data.
                        JSONObject displayData = buildEventData(IntegrationUtils.copyJSONObject(data), getAdType(), resolveAdUnitId(adWebView), advertiserData);
                        // Add the cached advertiser data for this hash, if there is any.
                        JSONObject pendingViewData = (JSONObject) pendingViews.get(data.optString(LocalEventConsts.EVENT_KEY_AD_HASH));
                        // This is null only when the first branch ran and buildAdvertiserData
                        // returned null. The else branch always caches an entry.
                        if(pendingViewData != null) {
                            IntegrationUtils.copyJSONEntries(displayData , pendingViewData);
                        }

                        // The ad unit is written after the merge, so a same-named entry copied
                        // from the cached data is replaced.
                        putAdUnitField(displayData, adWebView);
                        LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, displayData);
                    }
                });
        // Subscribe to internal ad click events of this integration group.
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLICKED + decodeString((byte)encodedBytes2[20], (short)(encodedBytes2[20] | 0x8e), 59) + integrationName, new LocalEvent() {
                    // The click handler receives whatever the display handler cached for the same
                    // hash. That is null if no display for the hash was seen.
                    @Override
                    public void onEvent(JSONObject data, Object... params) {
                        // Get the web view which was clicked.
                        WebView webView = (WebView) getParam(0, params);
                        // Add the ad unit to the json.
                        putAdUnitField(data, webView);
                        // Run it through the click handler.
                        onAdClickedWithHash(data, getAdType(), resolveAdUnitId(webView), findAdDataInView(webView), (JSONObject) pendingViews.get(data.optString(LocalEventConsts.EVENT_KEY_AD_HASH)) , true);
                    }
                });
    }

    /**
     * Builds the setup data for the view listeners.
     * @param integrationName The integration group name.
     * @return A JSON object containing data about this integration.
     */
    private JSONObject buildViewListenerConfig(String integrationName){
        // If any put fails, the rest are skipped and a partly filled object is returned. The error
        // is only logged.
        JSONObject config = new JSONObject();
        try {
            config.put(decodeString((byte)encodedBytes2[5], 122, (byte)-encodedBytes2[2]), getAdViewClassName());
            byte valueLength = (byte)encodedBytes2[56];
            config.put(decodeString((byte)encodedBytes2[9], 101, (byte)-encodedBytes2[2]), decodeString(valueLength, (short)(valueLength | 0x46), (byte)-encodedBytes2[12]));
            config.put(decodeString((byte)encodedBytes2[73], (short)(decodeKey+3), (byte)encodedBytes2[9]), integrationName);
            config.put(decodeString((byte)-encodedBytes2[17], (short)encodedBytes2[49], (byte)encodedBytes2[28]), CLICK_EVENT_TEMPLATE);
            config.put(decodeString((byte)encodedBytes2[113], 157, (byte)encodedBytes2[20]), true);
        } catch (JSONException e) {
            byte messageLength = (byte)encodedBytes2[102];
            LogUtils.LogError(getLogTag(), decodeString(messageLength, (short)messageLength, (byte)(decodeKey+1)) + e + decodeString((byte)encodedBytes2[4], 89, 85) + e.getLocalizedMessage());
        }
        return config;
    }

    /**
     * These are per-view-type hooks. Each subclass binds them to one SDK ad view class.
     */
    abstract String getLogTag();
    abstract AdListener getAdListener(View adView);
    abstract void setAdListener(View adView, AdListenerWrapper wrapper);
    abstract String findAdUnitId(WebView webView);
    abstract View findAdView(WebView webView);
    abstract String getAdViewClassName();
    abstract Advertising.AdType getAdType();

    /**
     * Searches the web view's fields, as listed by AdFieldGetter, for a String value that
     * StringFieldChecker accepts.
     */
    private void putAdUnitField(JSONObject destination, WebView originWebView) {
        String key = decodeString((byte)encodedBytes2[30], 108, (byte)-encodedBytes2[2]);
        // Find the ad unit field from the ad web view.
        IntegrationUtils.ObjectField field = TrackingManager.findObjectField(originWebView , new StringFieldChecker(this), new AdFieldGetter(this), getDefaultPackages(), 4);
        String adUnitId = field == null ? null : (String) field.getValue();
        // Add the field to the destination.
        try {
            // JSONObject.put with a null value removes the key rather than storing null. So no
            // match clears any earlier value.
            destination.put(key, adUnitId);
        } catch (JSONException e) {
            LogUtils.LogError(getLogTag(), decodeString((byte)-encodedBytes2[2], 142, (byte)(decodeKey+1)), e);
        }
    }

    /**
     * Looks for the ad unit ID in a view.
     *
     * @param view The view to search for the ad unit ID.
     * @return The ad unit ID if found, otherwise a default value.
     */
    private String resolveAdUnitId(WebView view) {
        findSiv(view);
        String adUnitId = findAdUnitId(view);
        // This is null when no ad view of the subclass's type encloses the web view, or when that
        // view reports no unit id.
        if (adUnitId == null){
            // Fall back to a default value.
            adUnitId = decodeString((byte)encodedBytes2[11], (short)encodedBytes2[20], (byte)encodedBytes2[1]);
        } else {
            // An id extracted from the value takes precedence. If extraction returns null, the raw
            // value is returned unchanged.
            String idTest = extractIdFromUrl(adUnitId);

            if(idTest != null)
            {
                // Found it! Return identifier.
                return idTest;
            }
        }

        return adUnitId;
    }

    // Regex match to see if the string looks like an ad unit ID
    static String matchAdUnitId(String value) {
        // The pattern is compiled on every call. Only a full-string match counts, and capture
        // group 1 is returned.
        Matcher matcher = Pattern.compile(decodeString((byte)encodedBytes2[5], (short)(encodedBytes2[76]+1), (byte)(decodeKey>>>1))).matcher(value);
        return matcher.matches() ? matcher.group(1) : null;
    }

    /**
     * Produces lastIndex+1 bytes. The first is 117-base, and each next one subtracts the following
     * entry of encodedBytes2, starting at index 161-offset. lastIndex must be at least 0.
     */
    private static String decodeString(short lastIndex, int offset, int base) {
        byte[] b = encodedBytes2;
        int size = lastIndex + 1;
        byte[] text = new byte[size];
        int addition = 117 - base;
        int key = 161 - offset;
        int pos = 0;
        while (true) {
            int next = pos + 1;
            text[pos] = (byte) addition;
            // The length check comes before the table read, so a one-byte result reads no table
            // entry.
            if (next == size) {
                // The hibyte-0 String constructor maps each byte to the char with the same low 8
                // bits, so chars fall in 0-255.
                return new String(text, 0).intern();
            }
            byte delta = b[key];
            key++;
            addition -= delta;
            pos = next;
        }
    }
}
