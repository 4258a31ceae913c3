/*
 * Reports an ad SDK's interstitial and ad-view callbacks to LocalEventManager as events for
 * display, extra data, click, close, video start and completion, and reward. initialize hands two
 * descriptions to IntegrationUtils and registers event handlers. The hook methods then reach into
 * SDK objects by reflection and swap in wrapper listeners that call back into this class before
 * forwarding to the original listener. All handlers share per-ad fields on one instance: a hook
 * arms the timestamp, the first display posts and schedules at most one extra event on a Handler,
 * clicks pass through a 100 ms URL filter, and the close handlers clear the state for the next ad.
 * Labels and keys come from decodeString over one shared byte table.
 */
package com.dralatec.traceback.integrations.applovin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.TracebackListener;
import com.upsight.mediation.al.adview.ALInterstitialActivity;
import com.upsight.mediation.al.adview.AdViewController;
import com.upsight.mediation.al.adview.AppLovinAdView;
import com.upsight.mediation.al.adview.AppLovinInterstitialAdDialog;
import com.upsight.mediation.al.impl.sdk.AppLovinAdImpl;
import com.upsight.mediation.al.impl.sdk.AppLovinAdServiceImpl;
import com.upsight.mediation.al.sdk.AppLovinAd;
import com.upsight.mediation.al.sdk.AppLovinAdClickListener;
import com.upsight.mediation.al.sdk.AppLovinAdDisplayListener;
import com.upsight.mediation.al.sdk.AppLovinAdRewardListener;
import com.upsight.mediation.al.sdk.AppLovinAdType;
import com.upsight.mediation.al.sdk.AppLovinAdVideoPlaybackListener;
import com.upsight.mediation.al.sdk.AppLovinSdk;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance owns all the per-ad state below. The inner wrapper classes reach it through their
 * outer instance, so these fields are shared by every hooked activity, dialog and ad view.
 */
final class UpsightAppLovinIntegration implements TracebackListener {

    /**
     * This is the single table that decodeString reads, and every decoded label, key and log text
     * in this class is taken from fixed offsets into it. Inserting or removing any entry shifts
     * every decoded string that lies after that point.
     */
    static final byte[] encodedBytes = {84, 70, 120, -17, -10, 29, -27, 12, -1, -1, -7, 9, -8, -5, -4, 9, -10, -2, 9, 72, -64, -2,
            69, -66, -8, -2, -3, 15, 2, -4, 9, -10, -2, 9, 72, -64, -2, 69, -66, -8, 4, 7, -7, 7, 2, 22, -16, 83, -83,
            19, 28, -29, -14, 50, -40, 4, 7, -7, 23, -28, 7, 77, -28, 30, -69, -14, 8, 12, -16, 12, -5, 2, 71, 0, 10,
            -90, 92, 1, -85, 22, -16, 83, -83, 20, -5, -11, 84, -28, 30, -67, -10, 13, -17, 9, 9, -8, -5, 71, -51, -12,
            12, -20, 76, -56, 3, -14, 48, -38, 8, -7, 9, -8, -5, 2, 50, -54, 38, -12, -5, 26, -18, -11, 9, 62, 2, -57,
            59, -1, -17, 28, 1, -69, -8, -2, 83, -7, -77, 22, -16, 83, -72, 74, -28, 30, -15, -10, 28, -72, 74, -27, 29,
            -83, 20, -5, -11, 70, -61, 8, -8, 8, -12, 13, 46, 28, -72, 63, 1, 3, 10, -90, 92, 1, 1, 1, -72, 4, 71, -7,
            8, -82, 20, -5, -11, 25, -13, 13, 48, -57, -9, 14, 0, 57, -58, -4, 12, -8, -8, 18, 0, -13, 76, 2, -57, -14,
            1, 5, -2, -6, 14, -4, 65, -52, -11, 3, 63, -63, 0, -3, 6, -5, 2, 8, -1, 14, -6, -2, 8, 63, -1, 1, 10, -90,
            92, 1, 1, 1, 1, 1, -81, 14, -14, 0, 4, 5, 79, -83, 20, -5, -11, 25, -13, 13, 48, -57, -9, 14, 0, 44, 28, 1,
            1, 1, -92, 94, 1, -92, 1, 67, -56, 3, -6, 90, -90, 115, -106, 19, 26, -35, -2, 45, -28, -18, 20, 66, -28,
            30, -90, 115, -22, 1, -6, -44, 1, 4, -2, 83, -81, 14, -10, 5, 12, -1, -5, -4, 8, 72, -75, 4, -9, 0, 16, -8,
            10, -12, 0, 58, 27, 1, 18, -12, 0, 11, -5, 2, -10, 36, -41, 30, -18, 6, 0, -9, -14, 1, 5, -2, -6, 14, -4,
            65, -52, -11, 3, -12, 14, 5, 1, 3, 2, 12, 34, -51, -29, 18, -1, -1, 4, 2, -1, -7, 43, -46, 1, 37, -34, -6,
            14, -4, -44, 1, 4, -2, 83, -70, 3, -14, 1, 12, -4, 8, 72, -66, -8, 4, 7, -7, 23, -28, 7, 77, -69, -11, 4, 3,
            78, -32, -46, 1, 37, -34, -6, 14, -4, 46, -34, -11, 1, 5, 55, 12, 1, -49, -14, 1, 5, -2, -6, 14, -4, 65,
            -52, -11, 3, 63, -63, 0, -3, 6, -5, 2, 8, -1, 14, -6, -2, 8, -44, 1, 4, -2, 83, -81, 14, -10, 5, 12, -1, -5,
            -4, 8, 72, -64, -2, 69, -81, 14, -17, 23, -16, 15, 69, -75, 4, -9, 0, 16, -8, 10, -12, 57, 27, 1, 0, 2, 10,
            8, -25, 27, -83, 19, 28, -29, -14, 50, -40, 4, 7, -7, 23, -28, 7, 69, 0, 5, -2, 4, -2, -14, 1, 5, -2, -6,
            14, -4, -44, 1, 4, -2, 83, -70, 3, -14, 1, 12, -4, 8, 72, -32, -46, 1, 37, -34, -6, 14, -4, 46, -34, 69,
            -69, -11, 4, 3, 78, -67, -4, 9, -10, -2, 9, 72, -54, -13, 4, 13, -18, 5, -17, 62, 27, -2, 36, -33, -16, 12,
            -12, 14, -10, -4, 44, -18, -11, 9, 94, -66, 3, -18, 18, -4, 73, -7, -60, 61, 10, -90, -1, -60, 12, -19, 8,
            12, -4, 58, -2, 69, -66, -8, 4, 7, -7, 7, 2, -43, -11, 8, 2, 3, 15, 15, -13, 4, 13, -18, 5, -17, 53, -40, 4,
            5, -8, -5, -14, 1, 5, -2, -6, 14, -4, 53, 12, 1, -51, -11, 3, 64, -50, -14, 1, 5, -2, -6, 14, -4, 65, -68,
            16, -6, -44, 1, 4, -2, 57, 27, -4, -5, 16, -1, -10, 18, -18, 12, -5, 2, 36, -25, -19, -44, 1, 4, -2, 83,
            -66, -14, 14, 5, -18, 12, -4, 8, 72, -68, -16, 18, -8, -5, 85, -73, -8, 5, 2, -46, 3, 15, 37, -46, 1, 37,
            -34, -6, 14, -4, 38, -36, -5, 16, -12, 0, 0, 12, -10, 12, 9, -10, 41, -36, 9, -10, -2, 9, -44, 1, 4, -2, 83,
            -70, 3, -14, 1, 12, -4, 8, 72, -32, -34, 15, -18, 5, -17, 53, -43, 2, -5, 3, 4, 4, 1, 8, -12, 83, -69, -11,
            4, 3, 78, -64, -2, 15, -18, 5, -17, 62, 27, -44, 1, 4, -2, 83, -70, 3, -14, 1, 12, -4, 8, 72, -64, -2, 69,
            -67, -4, 9, -10, -2, 9, 46, 27, 1, 9, -3, 5, -1, -10, 44, -34, 18, -21, -16, 22, -9, 14, 0, 42, 28, -8, 32,
            -26, 39, -36, 5, 6, 3, -16, -115, 67, 14, 5, -17, 53, -40, 12, -17, 1, 38, -18, -11, 9, -44, 1, 4, -2, 83,
            -81, 14, -10, 5, 12, -1, -5, -4, 8, 72, -66, -8, 4, 7, -7, 76, -75, 4, -9, 0, 16, -8, 10, -12, 57, 27, 1,
            -44, 1, 4, -2, 83, -70, 3, -14, 1, 12, -4, 8, 72, -79, 5, 12, -1, -1, -7, 9, -8, -5, 59, 27, 1, -10, 44,
            -34, 28, -26, -6, 10, 1, -44, 1, 4, -2, 83, -66, -14, 14, 5, -18, 12, -4, 8, 72, -82, 15, -14, 0, 6, 81,
            -79, 16, -16, 18, -11, -5, 58, 27, -4, 9, -10, -2, 9, 72, -64, -2, 69, -67, -4, -9, 4, 5, 12, -23, 21, 2,
            -46, 3, 15, 37, -46, 1, 37, -34, -6, 14, -4, 38, -36, -5, 16, -12, 0, 0, 12, -10, 12, 9, -10, 44, -33, -16,
            12, -12, 14, -10, -4, -11, 3, 64, -50, -14, 1, 5, -2, -6, 14, -4, 65, -2, 69, -66, -8, -2, -3, 15, 2, -46,
            1, 5, -2, -6, 14, -4, -2, 69, -67, -4, -9, 4, 5, 12, -23, 21, 2, -44, 1, 4, -2, 83, -81, 14, -10, 5, 12, -1,
            -5, -4, 8, 72, -85, 14, 6, 0, -9, 80, -79, 5, 12, -23, 24, 2, -1, -7, 76, -75, 4, -9, 0, 16, -8, 10, -12,
            57, 27, 1, -14, 1, 5, -2, -6, 14, -4, 65, -52, -11, 3, 63, -63, 0, -3, 6, -5, 2, 8, -1, 14, -6, -2, 8, -10,
            44, -34, 17, -36, 10, 12};
    /**
     * Some start offsets are formed by OR-ing this value with a constant, for example 50 | 0xC4 =
     * 0xF6 = 246 and 50 | 0x24C = 638. The field is not final, so changing it moves those offsets.
     */
    private static int keyOffset = 50;
    /**
     * Built once in the static block and placed in both the interstitial and the ad-view
     * descriptions handed to IntegrationUtils.
     */
    private static final String integrationKey;

    /**
     * Holds the URLs that shouldHandleUrl accepted in the last 100 ms; it is read and cleared only
     * while holding this instance's lock.
     */
    private HashSet<String> recentUrls = new HashSet<>();
    /**
     * Set when a click arrives as a URL event. While it is true, ClickListenerWrapper posts no
     * click of its own for non-rewarded ads. hookAdViewActivity and videoPlaybackBegan reset it.
     */
    boolean clicked;
    /**
     * The interstitial ad currently showing; every handleInterstitialDisplayed call sets it, and
     * only sendAdClosed clears it.
     */
    AppLovinAd currentAd;
    /**
     * The ad read from the ad view's WebView; handleAdViewClosed clears it.
     */
    AppLovinAd adViewAd;
    /**
     * True between a reported ad-view display and its close; the ad-view click and close handlers
     * ignore events while it is false.
     */
    boolean adShown;
    /**
     * True from hookInterstitialActivity until handleInterstitialClosed; while it is true, ad-view
     * displays are not reported.
     */
    boolean dialogActive;

    /**
     * Keeps scheduleImpressionExtra to one extra event per ad, and stops findDestinationUrl from
     * overwriting pendingExtra in the meantime.
     */
    boolean extraScheduled;
    /**
     * A copy of the last scheduled extra, merged into later click, close and video-completed
     * events. It is cleared when a new display is reported.
     */
    JSONObject extraData;
    /**
     * Extra data waiting for a display. findDestinationUrl or handleDisplayedExtra fill it, and
     * scheduleImpressionExtra consumes it.
     */
    JSONObject pendingExtra;
    /**
     * Read by reflection from the dialog or the ad view controller; while it is null, buildAdData
     * writes a decoded default in its place.
     */
    String adHash;
    /**
     * Milliseconds set by hookAdViewActivity. A value above zero lets the next
     * handleInterstitialDisplayed post one displayed event, which then resets it to 0.
     */
    long timestamp;

    /**
     * Lets userRewardVerified post at most one reward per ad; sendAdClosed resets it.
     */
    private boolean rewarded;

    static {
        // Static initializers run in textual order, so encodedBytes and keyOffset above are
        // already set here. This first part starts at offset 50 | 0xC4 = 246.
        String prefix = decodeString((short) encodedBytes[702], (short) (keyOffset | 0xc4), (byte) encodedBytes[41]);
        short partLength = (short) encodedBytes[197];
        // Joins the decoded prefix, the destination-URL key constant and three more decoded parts
        // into one key.
        integrationKey = prefix + LocalEventConsts.EVENT_KEY_DESTINATION_URL + decodeString((short) 471, partLength, (byte) (partLength | 0x44))
                + decodeString((short) 797, (short) encodedBytes[28], (byte) (encodedBytes[273] + 1))
                + decodeString((short) 558, (short) encodedBytes[91], (byte) encodedBytes[73]);
    }

    /**
     * Runs two parallel setups: the interstitial description goes to setupActivityListener and the
     * ad-view description to setupDialogListener, each followed by four event registrations. Every
     * key is a LocalEventConsts name, a shared decoded suffix, and the same type suffix that the
     * matching description stores: decodeString(922, …) for interstitials and decodeString(675, …)
     * for ad views. Keys and descriptions must therefore change together. The handler objects all
     * receive this instance.
     */
    @Override
    public final void initialize(Context context) {

        IntegrationUtils.setupActivityListener(buildInterstitialInfo());

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED + decodeString((short) 651, (short) encodedBytes[73], (byte) encodedBytes[267]) + decodeString((short) 922, (short) (encodedBytes[793] - 1), (byte) encodedBytes[408]), new UpsightInterstitialDisplayedEvent(this));

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED_EXTRA + decodeString((short) 651, (short) encodedBytes[73], (byte) encodedBytes[267]) + decodeString((short) 922, (short) (encodedBytes[793] - 1), (byte) encodedBytes[408]), new UpsightInterstitialDisplayedExtraEvent(this));

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLICKED + decodeString((short) 651, (short) encodedBytes[73], (byte) encodedBytes[267]) + decodeString((short) 922, (short) (encodedBytes[793] - 1), (byte) encodedBytes[408]), new UpsightInterstitialClickedEvent(this));

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLOSED + decodeString((short) 651, (short) encodedBytes[73], (byte) encodedBytes[267]) + decodeString((short) 922, (short) (encodedBytes[793] - 1), (byte) encodedBytes[408]), new UpsightInterstitialClosedEvent(this));

        // The activity-created registration uses the plain constant, with no type suffix.
        LocalEventManager.register(LocalEventConsts.EVENT_ACTIVITY_CREATED, new UpsightActivityCreatedEvent(this));

        IntegrationUtils.setupDialogListener(buildAdViewInfo());

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED + decodeString((short) 651, (short) encodedBytes[73], (byte) encodedBytes[267]) + decodeString((short) 675, (short) encodedBytes[5], (byte) encodedBytes[408]), new UpsightAdViewDisplayedEvent(this));

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED_EXTRA + decodeString((short) 651, (short) encodedBytes[73], (byte) encodedBytes[267]) + decodeString((short) 675, (short) encodedBytes[5], (byte) encodedBytes[408]), new UpsightAdViewDisplayedExtraEvent(this));

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLICKED + decodeString((short) 651, (short) encodedBytes[73], (byte) encodedBytes[267]) + decodeString((short) 675, (short) encodedBytes[5], (byte) encodedBytes[408]), new UpsightAdViewClickedEvent(this));

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLOSED + decodeString((short) 651, (short) encodedBytes[73], (byte) encodedBytes[267]) + decodeString((short) 675, (short) encodedBytes[5], (byte) encodedBytes[408]), new UpsightAdViewClosedEvent(this));
    }

    @Override
    public final String getListenerName() {
        // This is the same decoded string that buildAdData stores under EVENT_KEY_INTEGRATION, so
        // the two always agree.
        return decodeString((short) 493, (short) encodedBytes[41], (byte) encodedBytes[50]);
    }

    @Override
    public final String getListenerVersion() {
        // This is the same value that buildAdData stores under EVENT_KEY_IV.
        return decodeString((short) 489, (short) encodedBytes[40], (byte) -encodedBytes[306]);
    }

    @Override
    public final String getSdkVersion() {
        try {
            // Reads a static String field of AppLovinSdk by reflection, at start offset 50 | 0x108
            // = 314. get(null) works only because the field is static.
            Field versionField = AppLovinSdk.class.getDeclaredField(decodeString((short) (keyOffset | 0x108), (short) encodedBytes[218], (byte) encodedBytes[795]));
            return (String) versionField.get(null);
        } catch (Exception ignored) {

        }

        // Any lookup or cast failure gives null. buildAdData then puts null under EVENT_KEY_SIV,
        // and JSONObject.put treats a null value as removing that key.
        return null;
    }

    @Override
    public final String getMinSdkVersion() {
        // getMinSdkVersion and getMaxSdkVersion decode the same range, so both bounds are the same
        // string.
        return decodeString((short) 772, (short) encodedBytes[40], (byte) encodedBytes[72]);
    }

    @Override
    public final String getMaxSdkVersion() {
        return decodeString((short) 772, (short) encodedBytes[40], (byte) encodedBytes[72]);
    }

    /**
     * Does nothing, so the registered handlers and the wrappers installed by the hooks stay in
     * place.
     */
    @Override
    public final void shutdown() {

    }

    /**
     * Posts a close only while an interstitial is current. It then clears the dialog flag and any
     * scheduled or pending extra even if nothing was posted, so the next ad can display and
     * schedule again.
     */
    final void handleInterstitialClosed() {
        if (currentAd != null) {
            sendAdClosed(currentAd);
        }
        dialogActive = false;
        extraScheduled = false;
        pendingExtra = null;
    }

    final void handleInterstitialDisplayed(AppLovinAd ad) {
        // Recorded on every call, including calls from the video and reward wrappers, before the
        // timestamp check.
        currentAd = ad;
        // May fill pendingExtra with a destination URL, unless an extra is already scheduled.
        findDestinationUrl(ad);
        // Only the first call after hookAdViewActivity passes this check. The reset below stops
        // later calls from the video or reward wrappers from posting a second displayed event.
        if (timestamp > 0L) {
            LogUtils.LogDebug(decodeString((short) 341, (short) encodedBytes[58], (byte) encodedBytes[790]), decodeString((short) 980, (short) encodedBytes[321], (byte) encodedBytes[50]));
            JSONObject displayedData = buildAdData(ad, new JSONObject());
            try {
                // The timestamp is added after buildAdData, so only the displayed event carries
                // it.
                displayedData.put(LocalEventConsts.EVENT_KEY_TIMESTAMP, timestamp);
            } catch (JSONException ignored) {

            }
            // The new ad starts without the previous ad's extra entries.
            extraData = null;
            LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, displayedData);
            timestamp = 0L;
            // pendingExtra may have just been set by findDestinationUrl above, or stored earlier
            // by handleDisplayedExtra.
            if (pendingExtra != null) {
                scheduleImpressionExtra(pendingExtra, ad);
            }
        }
    }

    /**
     * Prefers the interstitial ad over the ad view ad. When neither is known, the data waits in
     * pendingExtra until a display handler schedules it.
     */
    final void handleDisplayedExtra(JSONObject data) {
        if (currentAd != null) {
            scheduleImpressionExtra(data, currentAd);
        } else if (adViewAd != null) {
            scheduleImpressionExtra(data, adViewAd);
        } else {
            // A later call made before any display replaces the data stored earlier.
            pendingExtra = data;
        }
    }

    /**
     * Reported only while an ad view is showing. clicked is set before the URL filter, so even a
     * filtered or repeated URL suppresses the fallback click in ClickListenerWrapper.
     */
    final void handleAdViewClicked(JSONObject data, WebView webView) {
        if (adShown) {
            clicked = true;
            if (shouldHandleUrl(data.optString(LocalEventConsts.EVENT_KEY_CLICK_URL))) {
                LogUtils.LogDebug(decodeString((short) 341, (short) encodedBytes[58], (byte) encodedBytes[790]), decodeString((short) encodedBytes[183], (short) encodedBytes[310], (byte) encodedBytes[183]));
                // The extra entries go into the incoming data, which buildAdData then extends and
                // posts.
                if (extraData != null) {
                    IntegrationUtils.copyJSONEntries(data, extraData);
                }
                // The ad is looked up again from the WebView. If the lookup fails, the error is
                // reported and no click is posted.
                AppLovinAd ad = findAdFromWebView(webView);
                if (ad != null) {
                    LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, buildAdData(ad, data));
                }
            }
        }
    }

    final void handleAdViewDisplayed(JSONObject data, WebView webView, AppLovinAdView adView) {
        // Looked up before the checks below, so adViewAd and pendingExtra can change even when the
        // display is not reported.
        adViewAd = findAdFromWebView(webView);
        findDestinationUrl(adViewAd);
        // Skipped while an interstitial dialog is active, or when the ad's id number is -1.
        if (!dialogActive && adViewAd != null && adViewAd.getAdIdNumber() != -1L) {
            LogUtils.LogDebug(decodeString((short) 341, (short) encodedBytes[58], (byte) encodedBytes[790]), decodeString((short) 904, (short) encodedBytes[197], (byte) encodedBytes[183]));
            adShown = true;
            // If no controller is found, readFirstStringField receives null, reports the error and
            // leaves adHash null.
            adHash = readFirstStringField(findAdViewController(adView));
            extraData = null;
            // This is a second lookup of the same WebView, and its result is used for the posted
            // event.
            AppLovinAd ad = findAdFromWebView(webView);
            if (ad != null) {
                LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, buildAdData(ad, data));
            }
            // Covers both data held back by handleDisplayedExtra and a URL just found by
            // findDestinationUrl.
            if (pendingExtra != null) {
                scheduleImpressionExtra(pendingExtra, adViewAd);
            }
        }
    }

    /**
     * Activities of other classes are ignored. dialogActive is set before any reflection, so
     * ad-view displays stay suppressed even if the hooks below fail.
     */
    final void hookInterstitialActivity(Activity activity) {
        if (!(activity instanceof ALInterstitialActivity)) {
            return;
        }
        try {
            dialogActive = true;
            Field dialogField = IntegrationUtils.getFirstFieldOfType(activity.getClass(), AppLovinInterstitialAdDialog.class, false);
            dialogField.setAccessible(true);
            AppLovinInterstitialAdDialog dialog = (AppLovinInterstitialAdDialog) dialogField.get(activity);
            // A dialog that is not yet set leaves dialogActive true and adHash unchanged.
            if (dialog == null) {
                return;
            }
            // The click and video listeners are wrapped first. The activity's object graph is then
            // scanned for reward listeners, and only after that is adHash read from the dialog.
            hookDialogClickListener(dialog);
            hookVideoListener(dialog);
            scanActivity(activity);
            adHash = readFirstStringField(dialog);
        } catch (Exception e) {
            // Any failure is reported, with the exception's message appended to a decoded text.
            IntegrationUtils.sendErrorForIntegration(decodeString((short) 341, (short) encodedBytes[58], (byte) encodedBytes[790]), decodeString((short) 747, (short) encodedBytes[183], (byte) -encodedBytes[103]) + e.getLocalizedMessage(), decodeString((short) 973, (short) encodedBytes[41], (byte) -encodedBytes[570]), e);
        }
    }

    /**
     * Unlike the ad-view variant, there is no adShown check, and clicked is set before filtering.
     * The event is built from currentAd, and buildAdData reports an error if that is null.
     */
    final void handleInterstitialClicked(JSONObject data) {
        clicked = true;
        if (shouldHandleUrl(data.optString(LocalEventConsts.EVENT_KEY_CLICK_URL))) {
            LogUtils.LogDebug(decodeString((short) 341, (short) encodedBytes[58], (byte) encodedBytes[790]), decodeString((short) 578, (short) encodedBytes[11], (byte) encodedBytes[50]));
            if (extraData != null) {
                IntegrationUtils.copyJSONEntries(data, extraData);
            }
            LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, buildAdData(currentAd, data));
        }
    }

    /**
     * After posting, resets all ad-view state, including adHash and the extra flags, so the next
     * display starts clean.
     */
    final void handleAdViewClosed(JSONObject data, WebView webView) {
        if (adShown) {
            LogUtils.LogDebug(decodeString((short) 341, (short) encodedBytes[58], (byte) encodedBytes[790]), decodeString((short) encodedBytes[74], (short) encodedBytes[27], (byte) encodedBytes[183]));
            adShown = false;
            if (extraData != null) {
                IntegrationUtils.copyJSONEntries(data, extraData);
            }
            AppLovinAd ad = findAdFromWebView(webView);
            if (ad != null) {
                LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, buildAdData(ad, data));
            }
            adHash = null;
            extraScheduled = false;
            pendingExtra = null;
            adViewAd = null;
        }
    }

    /**
     * Runs for each hooked activity. It stamps the time that arms handleInterstitialDisplayed and
     * clears clicked before any reflection, so both happen even if the lookups fail.
     */
    final void hookAdViewActivity(Activity activity) {
        try {
            timestamp = IntegrationUtils.currentTimeInMilis();
            clicked = false;
            Field adViewField = IntegrationUtils.getFirstFieldOfType(activity, AppLovinAdView.class);
            adViewField.setAccessible(true);
            AppLovinAdView adView = (AppLovinAdView) adViewField.get(activity);
            if (adView != null) {
                // The listener is read from the controller's field, and the replacement is
                // installed through setAdDisplayListener.
                AdViewController adViewController = adView.getAdViewController();
                Field listenerField = IntegrationUtils.getFirstFieldOfType(adViewController, AppLovinAdDisplayListener.class);
                listenerField.setAccessible(true);
                AppLovinAdDisplayListener delegate = (AppLovinAdDisplayListener) listenerField.get(adViewController);
                // An existing wrapper is left alone, so repeated calls do not nest wrappers. A
                // null listener is wrapped too, and the wrapper skips null delegates.
                if (!(delegate instanceof DisplayListenerWrapper)) {
                    adViewController.setAdDisplayListener(new DisplayListenerWrapper(delegate));
                }
            }
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString((short) 341, (short) encodedBytes[58], (byte) encodedBytes[790]), decodeString((short) 287, (short) encodedBytes[316], (byte) -encodedBytes[103]) + e.getLocalizedMessage(), decodeString((short) 973, (short) encodedBytes[41], (byte) -encodedBytes[570]), e);
        }
    }

    /**
     * Builds the description for setupActivityListener: the interstitial activity's class name,
     * the interstitial type suffix, integrationKey and a true flag, each under a decoded key. The
     * type key starts at offset 50 | 0x24C = 638.
     */
    private static JSONObject buildInterstitialInfo() {
        JSONObject interstitialInfo = new JSONObject();

        try {
            interstitialInfo.put(decodeString((short) 545, (short) encodedBytes[91], (byte) encodedBytes[50]), ALInterstitialActivity.class.getName());
            interstitialInfo.put(decodeString((short) (keyOffset | 0x24c), (short) encodedBytes[91], (byte) encodedBytes[83]), decodeString((short) 922, (short) (encodedBytes[793] - 1), (byte) encodedBytes[408]));
            interstitialInfo.put(decodeString((short) 788, (short) encodedBytes[11], (byte) encodedBytes[49]), integrationKey);
            interstitialInfo.put(decodeString((short) 591, (short) encodedBytes[27], (byte) encodedBytes[66]), true);
        } catch (JSONException e) {
            // On a JSON error the partly filled object is still returned.
            LogUtils.LogError(decodeString((short) 341, (short) encodedBytes[58], (byte) encodedBytes[790]), decodeString((short) 876, (short) encodedBytes[50], (byte) -encodedBytes[103]) + e + decodeString((short) 339, (short) encodedBytes[28], (byte) (encodedBytes[263] - 1)) + e.getLocalizedMessage());
        }

        return interstitialInfo;
    }

    /**
     * Holds the same four entries as buildInterstitialInfo, but with the ad view class name and
     * the ad-view type suffix. Both must keep matching the suffixes used in initialize.
     */
    private static JSONObject buildAdViewInfo() {
        JSONObject adViewInfo = new JSONObject();

        try {
            adViewInfo.put(decodeString((short) 799, (short) encodedBytes[7], (byte) encodedBytes[41]), AppLovinAdView.class.getName());
            adViewInfo.put(decodeString((short) (keyOffset | 0x24c), (short) encodedBytes[91], (byte) encodedBytes[83]), decodeString((short) 675, (short) encodedBytes[5], (byte) encodedBytes[408]));
            adViewInfo.put(decodeString((short) 788, (short) encodedBytes[11], (byte) encodedBytes[49]), integrationKey);
            adViewInfo.put(decodeString((short) 591, (short) encodedBytes[27], (byte) encodedBytes[66]), true);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString((short) 341, (short) encodedBytes[58], (byte) encodedBytes[790]), decodeString((short) 876, (short) encodedBytes[50], (byte) -encodedBytes[103]) + e + decodeString((short) 339, (short) encodedBytes[28], (byte) (encodedBytes[263] - 1)) + e.getLocalizedMessage());
        }

        return adViewInfo;
    }

    /**
     * Takes the first String field of the object's class, as chosen by getFirstFieldOfType with
     * the modifier arguments given. A null field value becomes a decoded default. Any failure,
     * including a null item, is reported and yields null.
     */
    private static String readFirstStringField(Object item) {
        try {
            Field field = IntegrationUtils.getFirstFieldOfType(item.getClass(), String.class, 0, Modifier.FINAL);
            field.setAccessible(true);
            String value = (String) field.get(item);

            if (value == null) {
                value = decodeString((short) 468, (short) encodedBytes[104], (byte) encodedBytes[27]);
            }

            return value;
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString((short) 341, (short) encodedBytes[58], (byte) encodedBytes[790]), decodeString((short) 843, (short) encodedBytes[183], (byte) -encodedBytes[103]) + e.getLocalizedMessage(), decodeString((short) 973, (short) encodedBytes[41], (byte) -encodedBytes[570]), e);
        }

        return null;
    }

    /**
     * Replaces the dialog's click listener with a wrapper around the current one, unless it is
     * already wrapped. Failures are reported, not thrown.
     */
    private void hookDialogClickListener(AppLovinInterstitialAdDialog dialog) {
        try {
            Field listenerField = IntegrationUtils.getFirstFieldOfType(dialog, AppLovinAdClickListener.class);
            listenerField.setAccessible(true);
            AppLovinAdClickListener delegate = (AppLovinAdClickListener) listenerField.get(dialog);
            if (!(delegate instanceof ClickListenerWrapper)) {
                dialog.setAdClickListener(new ClickListenerWrapper(delegate));
            }
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString((short) 341, (short) encodedBytes[58], (byte) encodedBytes[790]), decodeString((short) 811, (short) encodedBytes[793], (byte) -encodedBytes[103]) + e.getLocalizedMessage(), decodeString((short) 973, (short) encodedBytes[41], (byte) -encodedBytes[570]), e);
        }
    }

    /**
     * Follows the same pattern as hookDialogClickListener, applied to the video playback listener.
     */
    private void hookVideoListener(AppLovinInterstitialAdDialog dialog) {
        try {
            Field listenerField = IntegrationUtils.getFirstFieldOfType(dialog, AppLovinAdVideoPlaybackListener.class);
            listenerField.setAccessible(true);
            AppLovinAdVideoPlaybackListener delegate = (AppLovinAdVideoPlaybackListener) listenerField.get(dialog);
            if (!(delegate instanceof VideoListenerWrapper)) {
                dialog.setAdVideoPlaybackListener(new VideoListenerWrapper(delegate));
            }
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString((short) 341, (short) encodedBytes[58], (byte) encodedBytes[790]), decodeString((short) 991, (short) encodedBytes[702], (byte) -encodedBytes[103]) + e.getLocalizedMessage(), decodeString((short) 973, (short) encodedBytes[41], (byte) -encodedBytes[570]), e);
        }
    }

    /**
     * Each scan starts at depth 0 with an empty visited set. Any exception from the walk other
     * than IllegalAccessException ends the scan and is reported here.
     */
    private void scanActivity(Activity activity) {
        try {
            scanFieldsForListeners(activity, 0, new HashSet<Object>());
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString((short) 341, (short) encodedBytes[58], (byte) encodedBytes[790]), decodeString((short) 432, (short) encodedBytes[325], (byte) -encodedBytes[103]) + e.getLocalizedMessage(), decodeString((short) 973, (short) encodedBytes[41], (byte) -encodedBytes[570]), e);
        }
    }

    // Walks the object graph (up to depth 7) and wraps every reward listener it finds.
    private void scanFieldsForListeners(Object item, int depth, Set<Object> scanned) {
        // Depths 0 through 6 are scanned, so objects seven references away from the activity are
        // never visited.
        if (depth == 7) {
            return;
        }

        if (item == null) {
            return;
        }

        // The visited set stops cycles; HashSet compares entries by equals and hashCode.
        if (scanned.contains(item)) {
            return;
        }

        scanned.add(item);
        Field[] fields = IntegrationUtils.getFields(item);

        for (int i = 0; i < fields.length; i++) {
            try {
                Field field = fields[i];
                field.setAccessible(true);

                // A field typed as a reward listener is replaced even when it holds null, which
                // gives a wrapper with a null delegate.
                if (AppLovinAdRewardListener.class.isAssignableFrom(field.getType())) {
                    AppLovinAdRewardListener originalListener = (AppLovinAdRewardListener) field.get(item);
                    if (!(originalListener instanceof RewardListenerWrapper)) {
                        field.set(item, new RewardListenerWrapper(originalListener));
                    }
                } else {
                    // A weak reference is followed to its referent while that referent is still
                    // alive.
                    if (field.get(item) instanceof WeakReference && ((WeakReference) field.get(item)).get() != null) {
                        scanFieldsForListeners(((WeakReference) field.get(item)).get(), depth + 1, scanned);
                    } else {
                        if (field.get(item) instanceof Object) {
                            // Other non-null values are followed only when their class name starts
                            // with a decoded prefix.
                            if (field.get(item).getClass().getName().startsWith(decodeString((short) 953, (short) encodedBytes[7], (byte) encodedBytes[119]))) {
                                scanFieldsForListeners(field.get(item), depth + 1, scanned);
                            }
                        }
                    }
                }

            } catch (IllegalAccessException e) {
                // Only IllegalAccessException is caught per field. Other exceptions leave the loop
                // and reach scanActivity.
                LogUtils.LogError(decodeString((short) 341, (short) encodedBytes[58], (byte) encodedBytes[790]), decodeString((short) 632, (short) encodedBytes[218], (byte) -encodedBytes[103]) + e.getLocalizedMessage());
            }
        }
    }

    /**
     * At most one extra per ad, because extraScheduled stays true until a close handler clears it.
     * The no-argument Handler binds to the calling thread's Looper, so the caller's thread must
     * have one.
     */
    private void scheduleImpressionExtra(final JSONObject data, final AppLovinAd againstAd) {
        // The flag is set before posting, so a second call that arrives before the runnable runs
        // is dropped, not queued.
        if (!extraScheduled) {
            extraScheduled = true;
            // pendingExtra has been handed over here, so it is cleared now.
            pendingExtra = null;

            new Handler().post(new SafeRunnable() {
                @Override
                public void safeRun() {
                    // The copy is taken before buildAdData adds ad fields to data, so extraData
                    // holds only the incoming extra entries, minus the timestamp.
                    extraData = IntegrationUtils.copyJSONObject(data);
                    extraData.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);

                    // buildAdData adds the ad fields into data itself, so the object the caller
                    // passed is changed as well.
                    LocalEventManager.post(LocalEventConsts.EVENT_IMP_EXTRA, buildAdData(againstAd, data));
                }
            });
        }
    }

    /**
     * Scans the String fields declared by the ad's own class, not inherited ones, and stores the
     * first usable destination URL in pendingExtra. It does nothing while an extra is pending, and
     * a null ad is reported as an error.
     */
    private void findDestinationUrl(AppLovinAd ad) {
        // When extraScheduled is true, the current ad already has its extra, so no new URL is
        // searched for.
        try {
            if (!extraScheduled) {
                Field[] fields = ad.getClass().getDeclaredFields();

                for (int i = 0; i < fields.length; i++) {
                    Field field = fields[i];

                    if (field.getType().equals(String.class)) {
                        field.setAccessible(true);
                        String value = (String) field.get(ad);

                        try {
                            // A field holding marker-bearing text is narrowed to one quoted value;
                            // any other field is parsed whole.
                            if (value.contains(decodeString((short) 587, (short) encodedBytes[40], (byte) encodedBytes[210]))) {
                                String marker = decodeString((short) 783, (short) encodedBytes[205], (byte) encodedBytes[924]);
                                int ndx = value.indexOf(marker);

                                // pick the first quoted value after the marker that lacks the excluded part
                                while (ndx > 0) {
                                    int start = ndx + marker.length();
                                    // If no closing quote follows, end is -1 and substring throws.
                                    // The inner catch then moves on to the next field.
                                    int end = value.indexOf('"', start);
                                    String candidate = value.substring(start, end);
                                    if (!candidate.contains(decodeString((short) 1032, (short) encodedBytes[1020], (byte) encodedBytes[50]))) {
                                        value = candidate;
                                        break;
                                    }

                                    // Searches again from the rejected candidate's closing quote.
                                    ndx = value.indexOf(marker, end);
                                }
                            }

                            // If no candidate qualifies, value still holds the whole field text
                            // and is parsed as it is.
                            URI uri = new URI(value);
                            // Only URIs with a host are kept, and hosts containing a decoded part
                            // are skipped. The first match wins and ends the scan.
                            if (uri.getHost() != null) {
                                if (!uri.getHost().contains(decodeString((short) 328, (short) encodedBytes[321], (byte) encodedBytes[50]))) {
                                    pendingExtra = new JSONObject();
                                    pendingExtra.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, value);
                                    return;
                                }
                            }
                        } catch (Exception ignored) {
                            // A null field value, which throws on contains, or a failed parse
                            // skips only this field.
                            continue;
                        }
                    }
                }
            }
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString((short) 341, (short) encodedBytes[58], (byte) encodedBytes[790]), decodeString((short) 364, (short) encodedBytes[363], (byte) -encodedBytes[103]), decodeString((short) 973, (short) encodedBytes[41], (byte) -encodedBytes[570]), e);
        }
    }

    /**
     * Posts only while an interstitial ad is current, and reports the ad passed in. It resets
     * per-ad state, including rewarded so the next ad can post its reward.
     */
    final void sendAdClosed(AppLovinAd ad) {
        // The check is on currentAd, not on ad, so adHidden from the display wrapper posts nothing
        // when no interstitial is current.
        if (currentAd != null) {
            LogUtils.LogDebug(decodeString((short) 341, (short) encodedBytes[58], (byte) encodedBytes[790]), decodeString((short) 965, (short) encodedBytes[66], (byte) encodedBytes[50]));
            JSONObject adClosedData = new JSONObject();
            // Extras are copied into an empty object, so the event carries only the extra entries
            // plus the ad fields that buildAdData adds.
            if (extraData != null) {
                IntegrationUtils.copyJSONEntries(adClosedData, extraData);
            }

            LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, buildAdData(ad, adClosedData));
            currentAd = null;
            adHash = null;
            rewarded = false;

            extraScheduled = false;
            pendingExtra = null;
        }

    }

    /**
     * Tries the public accessor first. Any Throwable, such as a NoSuchMethodError, falls back to
     * reading the first AdViewController field by reflection.
     */
    private static AdViewController findAdViewController(AppLovinAdView adv) {
        try {
            return adv.getAdViewController();
        } catch (Throwable t) {

            try {
                Field adViewControllerField = IntegrationUtils.getFirstFieldOfType(adv, AdViewController.class);
                adViewControllerField.setAccessible(true);
                return (AdViewController) adViewControllerField.get(adv);
            } catch (Exception e) {
                IntegrationUtils.sendErrorForIntegration(decodeString((short) 341, (short) encodedBytes[58], (byte) encodedBytes[790]), decodeString((short) 704, (short) encodedBytes[360], (byte) -encodedBytes[103]) + e.getLocalizedMessage(), decodeString((short) 973, (short) encodedBytes[41], (byte) -encodedBytes[570]), e);
                return null;
            }
        }
    }

    // Filters repeated and non-click URLs; seen URLs are forgotten after 100 ms.
    private synchronized boolean shouldHandleUrl(String url) {
        // Returns true only for a URL not seen in the last 100 ms that also passes the prefix
        // filters.
        if (!recentUrls.contains(url)) {
            // Null or empty URLs skip the filters and count as accepted; optString gives an empty
            // string when the key is missing.
            if (!TextUtils.isEmpty(url)) {
                String adsBase = decodeString((short) 606, (short) encodedBytes[119], (byte) encodedBytes[50]);
                // A URL starting with this decoded prefix is rejected at once.
                if (url.startsWith(decodeString((short) 401, (short) (encodedBytes[793] - 1), (byte) encodedBytes[924]))) {
                    return false;
                }
                // Under the ads base, only the immediate click-tracking path and one other decoded
                // path, which starts at offset 50 | 0x209 = 571, get through. Any other URL under
                // that base is rejected.
                if (url.startsWith(adsBase) && !url.startsWith(adsBase + AppLovinAdServiceImpl.URI_TRACK_CLICK_IMMEDIATELY) && !url.startsWith(adsBase + decodeString((short) (keyOffset | 0x209), (short) encodedBytes[41], (byte) encodedBytes[394]))) {
                    return false;
                }
            }

            // Rejected URLs are not remembered; only accepted ones are added.
            recentUrls.add(url);
            // Each acceptance schedules a clear of the whole set, so the first clear, 100 ms after
            // an acceptance, also drops URLs added in between. The Handler binds to the calling
            // thread's Looper.
            new Handler().postDelayed(new SafeRunnable() {
                @Override
                public void safeRun() {
                    synchronized (UpsightAppLovinIntegration.this) {
                        recentUrls.clear();
                    }
                }
            }, 100L);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reports an error and returns null when the WebView has no AppLovinAd field or reading it
     * fails. A field that holds null gives null without a report.
     */
    private static AppLovinAd findAdFromWebView(WebView webView) {
        AppLovinAd associatedAd = null;

        try {
            Field adField = IntegrationUtils.getFirstFieldOfType(webView, AppLovinAd.class);
            adField.setAccessible(true);
            associatedAd = (AppLovinAd) adField.get(webView);
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString((short) 341, (short) encodedBytes[58], (byte) encodedBytes[790]), decodeString((short) 500, (short) encodedBytes[279], (byte) -encodedBytes[103]) + e.getLocalizedMessage(), decodeString((short) 973, (short) encodedBytes[41], (byte) -encodedBytes[570]), e);
        }

        return associatedAd;
    }

    /**
     * Adds ad fields into baseJson itself and returns that same object. With a null ad, the first
     * ad.getType() throws, the error is reported, and baseJson comes back unchanged.
     */
    private JSONObject buildAdData(AppLovinAd ad, JSONObject baseJson) {
        JSONObject adData;
        try {
            adData = baseJson;
            baseJson.put(decodeString((short) 1056, (short) encodedBytes[41], (byte) encodedBytes[50]), ad.getType());
            baseJson.put(decodeString((short) 776, (short) encodedBytes[41], (byte) encodedBytes[50]), ad.getSize());
            baseJson.put(decodeString((short) 320, (short) encodedBytes[66], (byte) encodedBytes[50]), ad.isVideoAd());
            baseJson.put(decodeString((short) 868, (short) encodedBytes[205], (byte) encodedBytes[50]), ad.getAdIdNumber());

            String adHashValue;
            // A null adHash is written as a decoded default.
            if (adHash == null) {
                adHashValue = decodeString((short) 873, (short) encodedBytes[104], (byte) encodedBytes[27]);
            } else {
                adHashValue = adHash;
            }

            baseJson.put(decodeString((short) encodedBytes[73], (short) encodedBytes[74], (byte) encodedBytes[50]), adHashValue);

            Advertising.AdType adType;
            // Incentivized ads are reported as rewarded video; all other ads are reported as
            // interstitial.
            if (ad != null && ad.getType().equals(AppLovinAdType.INCENTIVIZED)) {
                adType = Advertising.AdType.REWARDED_VIDEO;
            } else {
                adType = Advertising.AdType.INTERSTITIAL;
            }

            // EVENT_KEY_AD_HASH carries the ad object's hash code in hex (255 becomes ff), which
            // is separate from the adHash value written above.
            baseJson.put(LocalEventConsts.EVENT_KEY_AD_HASH, Integer.toHexString(ad.hashCode()));

            Integer valueOfAdType;
            if (adType != null) {
                valueOfAdType = adType.getValue();
            } else {
                valueOfAdType = null;
            }

            baseJson.put(LocalEventConsts.EVENT_KEY_AD_TYPE, valueOfAdType);
            // These three values match getListenerName, getListenerVersion and getSdkVersion.
            baseJson.put(LocalEventConsts.EVENT_KEY_INTEGRATION, decodeString((short) 493, (short) encodedBytes[41], (byte) encodedBytes[50]));
            baseJson.put(LocalEventConsts.EVENT_KEY_IV, decodeString((short) 489, (short) encodedBytes[40], (byte) -encodedBytes[306]));
            baseJson.put(LocalEventConsts.EVENT_KEY_SIV, getSdkVersion());

            // A click URL already in baseJson, such as one from a click event, is kept. Otherwise
            // the ad's own destination URL is added if it is not empty.
            if (ad instanceof AppLovinAdImpl && !baseJson.has(LocalEventConsts.EVENT_KEY_CLICK_URL)) {
                AppLovinAdImpl adImpl = (AppLovinAdImpl) ad;
                if (!TextUtils.isEmpty(adImpl.getClickDestinationUrl())) {
                    baseJson.put(LocalEventConsts.EVENT_KEY_CLICK_URL, adImpl.getClickDestinationUrl());
                }
            }

            adData = baseJson;
        } catch (Throwable t) {
            IntegrationUtils.sendErrorForIntegration(decodeString((short) 341, (short) encodedBytes[58], (byte) encodedBytes[790]), decodeString((short) 651, (short) encodedBytes[1020], (byte) -encodedBytes[103]) + t.getLocalizedMessage(), decodeString((short) 973, (short) encodedBytes[41], (byte) -encodedBytes[570]), t);
            adData = baseJson;
        }

        return adData;
    }

    // Rebuilds a string from running differences stored in encodedBytes.
    private static String decodeString(short start, short length, byte key) {
        // Produces length + 1 bytes, reading the table from index start + 4. The first byte is 125
        // - key, and each later byte is the previous byte minus the table entry plus 1. With key
        // 25 and a table entry of 3, the bytes would run 100 and then 98.
        byte[] source = encodedBytes;
        byte[] buffer = new byte[length + 1];
        int last = length;
        int index = start + 4;
        int value = 125 - key;
        int pos = 0;

        while (true) {
            buffer[pos] = (byte) value;
            if (pos == last) {
                break;
            }
            pos++;
            value = value - source[index] + 1;
            index++;
        }

        // new String(byte[], int) places the given high byte, here 0, above each byte, so every
        // char equals the byte's unsigned value. The result is interned.
        return new String(buffer, 0).intern();
    }

    /**
     * Posts an interstitial click from the dialog's own click callback when no URL-based click has
     * been seen, then forwards the callback to the wrapped listener.
     */
    private final class ClickListenerWrapper implements AppLovinAdClickListener {
        private AppLovinAdClickListener delegate;

        public ClickListenerWrapper(AppLovinAdClickListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public final void adClicked(final AppLovinAd ad) {
            final ClickListenerWrapper wrapper = this;

            // The report is posted to the calling thread's Handler, so the original listener below
            // runs first and the click event is built afterwards.
            new Handler().post(new SafeRunnable() {
                private final byte[] encodedKeys = {123, 76, 117, -69, -12, 3, 2, 42, -41};

                @Override
                public void safeRun() {
                    Advertising.AdType adType;
                    if (ad != null && ad.getType().equals(AppLovinAdType.INCENTIVIZED)) {
                        adType = Advertising.AdType.REWARDED_VIDEO;
                    } else {
                        adType = Advertising.AdType.INTERSTITIAL;
                    }

                    // Rewarded ads post no click here, and a click already reported through a URL,
                    // which leaves clicked true, suppresses this one.
                    if (adType != Advertising.AdType.REWARDED_VIDEO) {
                        if (wrapper.getOwner().clicked) {
                            return;
                        }

                        JSONObject data = wrapper.getOwner().buildAdData(ad, new JSONObject());

                        try {
                            // Builds a six-byte key that starts at 102 and subtracts encodedKeys
                            // entries 4 through 8 in turn; the value stored under that key is
                            // true.
                            byte[] bytes = encodedKeys;
                            byte[] buff = new byte[6];
                            int pos = 0;
                            int value = 102;
                            int index = 4;
                            while (true) {
                                buff[pos] = (byte) value;
                                if (pos == 5) {
                                    break;
                                }
                                value -= bytes[index];
                                pos++;
                                index++;
                            }

                            data.put(new String(buff, 0).intern(), true);
                        } catch (JSONException ignored) {

                        }

                        // The extra entries are copied in after the ad fields have been added.
                        if (wrapper.getOwner().extraData != null) {
                            IntegrationUtils.copyJSONEntries(data, wrapper.getOwner().extraData);
                        }

                        // clicked is not set here, so repeated callbacks each post their own
                        // click.
                        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, data);
                    }
                }
            });

            if (this.delegate != null)
                this.delegate.adClicked(ad);
        }

        private UpsightAppLovinIntegration getOwner() { return UpsightAppLovinIntegration.this; }
    }

    /**
     * Wraps the ad view controller's display listener. Displays go to handleInterstitialDisplayed
     * and hides go to sendAdClosed, each before the wrapped listener runs.
     */
    private final class DisplayListenerWrapper implements AppLovinAdDisplayListener {
        private UpsightAppLovinIntegration owner;
        private AppLovinAdDisplayListener delegate;

        public DisplayListenerWrapper(AppLovinAdDisplayListener delegate) {
            this.owner = UpsightAppLovinIntegration.this;
            this.delegate = delegate;
        }

        @Override
        public final void adDisplayed(AppLovinAd ad) {
            this.owner.handleInterstitialDisplayed(ad);
            if (this.delegate != null) {
                this.delegate.adDisplayed(ad);
            }
        }

        @Override
        public final void adHidden(AppLovinAd ad) {
            // Calls sendAdClosed rather than handleInterstitialClosed, so dialogActive keeps its
            // current value.
            this.owner.sendAdClosed(ad);
            if (this.delegate != null) {
                this.delegate.adHidden(ad);
            }
        }
    }

    /**
     * Installed by scanFieldsForListeners in place of any reward listener field. Only
     * userRewardVerified adds behaviour; the other callbacks just forward.
     */
    private final class RewardListenerWrapper implements AppLovinAdRewardListener {
        private UpsightAppLovinIntegration owner;
        private AppLovinAdRewardListener delegate;

        /**
         * The table read by decodeRewardKey; some of its entries also serve as that method's
         * arguments.
         */
        private static final byte[] lookupBytes = new byte[]{35, -58, -38, 5, 12, 2, 6, -7, 6, -13, 18, -22, 17, -14, 2, 5, -9, -11, 18, -3, 0, -13, 9, -11, 22};

        // Rebuilds a reward key from running differences stored in lookupBytes.
        private static String decodeRewardKey(short start, short lenOffset, byte indexBase) {
            byte[] lookupChars = lookupBytes;
            // Produces 8 - lenOffset bytes. The first byte is start + 97, and each later byte adds
            // lookupBytes entries beginning at index 18 - indexBase, because j is incremented
            // before it is used.
            int lenBuff = 8 - lenOffset;
            byte[] buffer = new byte[lenBuff];

            int last = lenBuff - 1;
            int i = 0;
            int j = 17 - indexBase;
            int counter = start + 97;

            while (true) {
                j++;
                buffer[i] = (byte) counter;
                if (i == last) break;

                i++;
                counter += lookupChars[j];
            }

            return new String(buffer, 0);
        }

        @Override
        public final void userRewardVerified(AppLovinAd ad, Map response) {
            // Calls handleInterstitialDisplayed first, so a pending displayed event goes out
            // before the reward. The rewarded flag then lets only the first verification per ad
            // post.
            synchronized (this) {
                owner.handleInterstitialDisplayed(ad);
                if (!owner.rewarded) {
                    owner.rewarded = true;
                    JSONObject data = owner.buildAdData(ad, new JSONObject());
                    try {
                        // Adds a number parsed from one response entry and a string from another,
                        // under decoded keys. A missing, non-numeric or non-string entry throws
                        // and is swallowed, and the event is still posted with whatever was added.
                        data.put(decodeRewardKey(lookupBytes[12], lookupBytes[5], lookupBytes[22]).intern(), Double.parseDouble((String) response.get(decodeRewardKey(lookupBytes[20], lookupBytes[5], (byte) -lookupBytes[13]).intern())));

                        byte nameOffset = (byte) -lookupBytes[19];
                        data.put(decodeRewardKey(lookupBytes[12], nameOffset, (byte) (nameOffset + 1)).intern(), (String) response.get(decodeRewardKey(lookupBytes[5], lookupBytes[20], lookupBytes[20]).intern()));
                    } catch (Exception ignored) {

                    }
                    LocalEventManager.post(LocalEventConsts.EVENT_AD_REWARDED, data);
                }
            }

            // The original listener is called outside the lock, and on every verification,
            // including repeated ones.
            if (this.delegate != null) {
                this.delegate.userRewardVerified(ad, response);
            }
        }

        /**
         * The remaining callbacks only forward, and do nothing when the delegate is null.
         */
        @Override
        public final void userOverQuota(AppLovinAd ad, Map response) {
            if (this.delegate != null)
                this.delegate.userOverQuota(ad, response);
        }

        @Override
        public final void userRewardRejected(AppLovinAd ad, Map response) {
            if (this.delegate != null)
                this.delegate.userRewardRejected(ad, response);
        }

        @Override
        public final void validationRequestFailed(AppLovinAd ad, int errorCode) {
            if (this.delegate != null)
                this.delegate.validationRequestFailed(ad, errorCode);
        }

        @Override
        public final void userDeclinedToViewAd(AppLovinAd ad) {
            if (this.delegate != null)
                this.delegate.userDeclinedToViewAd(ad);
        }

        public RewardListenerWrapper(AppLovinAdRewardListener delegate) {
            owner = UpsightAppLovinIntegration.this;
            this.delegate = delegate;
        }
    }

    /**
     * Wraps the dialog's video playback listener; the started and completed events are posted
     * before the original listener runs.
     */
    private final class VideoListenerWrapper implements AppLovinAdVideoPlaybackListener {
        private UpsightAppLovinIntegration owner;
        private AppLovinAdVideoPlaybackListener delegate;

        @Override
        public final void videoPlaybackBegan(AppLovinAd ad) {
            // Resetting clicked lets ClickListenerWrapper report a click for this video.
            // handleInterstitialDisplayed may also post the pending displayed event before video
            // started is posted.
            this.owner.clicked = false;
            this.owner.handleInterstitialDisplayed(ad);
            LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_STARTED, this.owner.buildAdData(ad, new JSONObject()));
            if (this.delegate != null) {
                this.delegate.videoPlaybackBegan(ad);
            }

        }

        @Override
        public final void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
            // Partial views post nothing; only a fully watched video posts completion, along with
            // any extra entries.
            if (fullyWatched) {
                JSONObject data = new JSONObject();

                if (this.owner.extraData != null) {
                    IntegrationUtils.copyJSONEntries(data, this.owner.extraData);
                }

                LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_COMPLETED, this.owner.buildAdData(ad, data));
            }

            if (this.delegate != null) {
                this.delegate.videoPlaybackEnded(ad, percentViewed, fullyWatched);
            }
        }

        VideoListenerWrapper(AppLovinAdVideoPlaybackListener delegate) {
            this.owner = UpsightAppLovinIntegration.this;
            this.delegate = delegate;
        }
    }
}
