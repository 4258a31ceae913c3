package com.dralatec.traceback.integrations.applovin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import com.applovin.adview.AdViewController;
import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinInterstitialActivity;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.impl.sdk.AppLovinAdServiceImpl;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdType;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.TracebackListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TracebackListener, so initialize, the name and version getters and shutdown form its
 * contract; the rest is state and callbacks for the AppLovin hooks. One instance holds all per-ad
 * state, and the inner wrapper classes read and write that state through AppLovinIntegration.this.
 */
@SuppressWarnings("unused")
final class AppLovinIntegration implements TracebackListener {
    /**
     * Packed data read by lookupString; many call sites also pass a single entry of it as a start
     * or offset argument, so changing any byte or the array length changes every string built from
     * it, including event names and JSON keys shared with other code.
     */
    static final byte[] lookupBytes = {26, -77, 125, 12, 10, -29, 27, -12, 1, 1, 7, -9, 8, 5, -22, 16, -83, 83, -19, -28, 29, 14,
            -50, 40, -4, -7, 7, -23, 28, -7, -77, 28, -30, 69, 14, -8, -12, 16, -12, 5, -2, -71, 0, -10, 90, -92, -1,
            85, -22, 16, -83, 83, -20, 5, 11, -84, 28, -30, 67, 10, -13, 17, -9, -9, 8, 5, -71, 51, 12, -12, 20, -76,
            56, -3, 14, -48, 38, -8, 7, -9, 8, 5, -2, -50, 54, -38, 12, 5, -26, 18, 11, -9, -62, -2, 57, -59, 1, 17,
            -28, -1, 69, 8, 2, -83, 7, 77, -22, 16, -83, 72, -74, 28, -30, 15, 10, -28, 72, -74, 27, -29, 83, -20, 5,
            11, -70, 61, -8, 8, -8, 12, -13, -46, -28, 72, -63, -1, -3, -10, 90, -92, -1, -1, -1, 72, -4, -71, 7, 75,
            -20, 5, 11, -25, 13, -13, -48, 57, 9, -14, 0, -71, 5, -1, -7, 0, 82, -20, 5, 11, -25, 13, -13, -48, 57, 9,
            -14, 0, -57, 58, 4, -12, 8, 8, -18, 0, 13, -76, -2, 57, 14, -1, -5, 2, 6, -14, 4, -65, 52, 11, -3, -63, 63,
            0, 3, -6, 5, -2, -8, 1, -14, 6, 2, -8, -63, 1, -1, -10, 90, -92, -1, -1, -1, -1, -1, 81, -14, 14, 0, -4, -5,
            -79, 83, -20, 5, 11, -25, 13, -13, -48, 57, 9, -14, 0, -44, -28, -1, -1, -1, 92, -94, -1, 92, -1, -67, 56,
            -3, 6, -90, 90, -115, 106, -19, -26, 35, 2, -45, 28, 18, -20, -66, 28, -30, 90, -115, 22, -1, 6, 46, -1,
            -37, 34, 6, -14, 4, -38, 36, 5, -16, 12, 0, 0, -12, 10, -12, -9, 10, -41, 36, -9, 10, 2, -9, 4, -9, 10, 2,
            -9, -72, 64, 2, -69, 66, 8, -4, -7, 7, -7, -2, 4, -9, 10, 2, -9, -72, 64, 2, -69, 66, 8, 2, 3, -15, -2, 44,
            -1, -4, 2, -83, 81, -14, 10, -5, -12, 1, 5, 4, -8, -72, 64, 2, -69, 81, -14, 17, -23, 16, -15, -69, 75, -4,
            9, 0, -16, 8, -10, 12, -57, -27, 44, -1, -4, 2, -83, 81, -14, 10, -5, -12, 1, 5, 4, -8, -72, 75, -4, 9, 0,
            -16, 8, -10, 12, 0, -58, -27, 14, -1, -5, 2, 6, -14, 4, -53, -12, -1, 51, 11, -3, -64, 50, 14, -1, -5, 2, 6,
            -14, 4, -65, 68, -16, 6, -61, 49, 2, 14, -15, 12, 3, -14, -7, 1, -55, 53, 18, -9, -16, 12, -11, -6, 1, 2,
            46, -1, -37, 34, 6, -14, 4, -45, 30, 12, -1, -10, 12, 11, -1, -5, 2, -58, -12, -1, 49, 17, -1, -15, 14, -2,
            -70, 50, 14, -1, -5, 2, 6, -14, 4, -65, 52, 11, -3, -63, 63, 0, 3, -6, 5, -2, -5, -16, 5, -3, -18, 12, 0,
            -11, 5, -2, 14, -1, -5, 2, 6, -14, 4, -65, 52, 11, -3, 12, -14, -5, -1, -3, -2, -12, -34, 51, 29, -18, 1, 1,
            -4, -2, 1, 7, -43, 46, -1, -37, 34, 6, -14, 4, 10, -36, 41, -30, 18, -6, 0, 9, 44, -1, -4, 2, -83, 70, -3,
            14, -1, -12, 4, -8, -72, 72, 3, 2, -44, 50, -5, -3, -18, -66, 69, 11, -4, -3, -78, 32, 46, -1, -37, 34, 6,
            -14, 4, -46, 34, 0, -2, -10, 11, -1, -5, -55, -12, -1, 49, 14, -1, -5, 2, 6, -14, 4, -65, 52, 11, -3, -63,
            63, 0, 3, -6, 5, -2, -8, 1, -14, 6, 2, -8, -8, 25, -27, 83, -19, -28, 29, 14, -50, 40, -4, -7, 7, -23, 28,
            -7, -69, 0, 14, -1, -5, 2, 6, -14, 4, -5, 2, -4, 2, 44, -1, -4, 2, -83, 70, -3, 14, -1, -12, 4, -8, -72, 32,
            46, -1, -37, 34, 6, -14, 4, -46, 34, -69, 69, 11, -4, -3, -78, 67, 4, -9, 10, 2, -9, -72, 54, 13, -4, -13,
            18, -5, 17, -62, -27, 4, 2, -36, 33, 16, -12, 12, -14, 10, 4, -44, 18, 11, -9, -94, 66, -3, 18, -18, 4, -73,
            7, 60, -61, -10, 90, 1, 60, -12, 19, -8, -12, 4, -58, 43, 11, -8, -2, 46, -1, -5, 2, 6, -14, 4, -71, 2, -69,
            66, 8, -4, -7, 7, -7, -2, -3, -15, -15, 13, -4, -13, 18, -5, 17, -53, 40, -4, -5, 8, 5, 14, -1, -5, 2, 6,
            -14, 4, -53, -12, -1, 51, 11, -3, -64, 50, 14, -1, -5, 2, 6, -14, 4, -65, 68, -16, 6, 44, -1, -4, 2, -83,
            70, -3, 14, -1, -12, 4, -8, -72, 64, 2, -69, 67, 4, -9, 10, 2, -9, -46, -27, 44, -1, -4, 2, -83, 81, -14,
            10, -5, -12, 1, 5, 4, -8, -72, 66, 8, -4, -7, 7, -76, 75, -4, 9, 0, -16, 8, -10, 12, -57, -27, 44, -1, -4,
            2, -57, -27, 4, 5, -16, 1, 10, -18, 18, -12, 5, -2, -36, 25, 19, 49, 2, 14, -15, 12, 3, -14, -7, 1, -55, 51,
            11, -2, 5, -3, -18, 1, 16, -22, 1, 2, 8, -4, -7, 7, -13, 20, -3, -18, 1, 7, -3, 4, -8, -9, 21, -4, -7, -10,
            4, -6, 3, 2, -15, 18, -5, 17, -53, 40, -12, 17, -1, -38, 18, 11, -9, -3, 7, -10, 0, 7, -55, 46, -51, 48, 7,
            -65, 49, 2, 14, -15, 12, 3, -14, -7, 1, -55, 53, 18, -9, -16, 12, -11, -6, 1, 2, 44, -1, -4, 2, -83, 70, -3,
            14, -1, -12, 4, -8, -72, 32, 34, -15, 18, -5, 17, -53, 43, -2, 5, -3, -4, -4, -1, -8, 12, -83, 69, 11, -4,
            -3, -78, 64, 2, -15, 18, -5, 17, -62, -27, 14, -1, -5, 2, 6, -14, 4, -53, -12, -1, 51, 11, -3, -64, 50, 14,
            -1, -5, 2, 6, -14, 4, -65, 68, -16, 6, -61, 49, 2, 14, -15, 12, 3, -14, -7, 1, -55, 51, 11, -2, 5, -3, -18,
            1, 16, -22, 1, 2, 44, -1, -4, 2, -83, 66, 14, -14, -5, 18, -12, 4, -8, -72, 68, 16, -18, 8, 5, -85, 73, 8,
            -5, -2, -53, -27, -1, -9, 3, -5, 1, 10, -44, 34, -18, 21, 16, -22, 44, -1, -4, 2, -83, 81, -14, 10, -5, -12,
            1, 5, 4, -8, -72, 85, -14, -6, 0, 9, -80, 79, -5, -12, 23, -24, -2, 1, 7, -76, 75, -4, 9, 0, -16, 8, -10,
            12, -57, -27, 9, -14, 0, -42, -28, 8, -32, 26, -39, 36, -5, -6, -3, 16, 115, -67, -14, -5, 17, -53, 40, -12,
            17, -1, -38, 18, 11, -9, 46, -1, -37, 34, 6, -14, 4, -38, 36, 5, -16, 12, 0, 0, -12, 10, -12, -9, 10, -44,
            33, 16, -12, 12, -14, 10, 4, 10, -44, 34, -28, 26, 44, -1, -4, 2, -83, 70, -3, 14, -1, -12, 4, -8, -72, 79,
            -5, -12, 1, 1, 7, -9, 8, 5, -59, -27, 6, -10, -1, 44, -1, -4, 2, -83, 66, 14, -14, -5, 18, -12, 4, -8, -72,
            82, -15, 14, 0, -6, -81, 79, -16, 16, -18, 11, 5, -58, -27, 2, -15, 18, -5, 17, -40, 16, 1, 7, -11, 5, -3,
            4, -9, 10, 2, -9, -72, 64, 2, -69, 67, 4, 9, -4, -5, -12, 23, -21, -2, 11, -3, -64, 50, 14, -1, -5, 2, 6,
            -14, 4, -65, 2, -69, 66, 8, 2, 3, -15, -2, 8, -4, -7, 7, -13, 21, -4, -7, 46, -1, -5, 2, 6, -14, 4, 2, -6,
            9, -6, 2, -69, 67, 4, 9, -4, -5, -12, 23, -21, -2, 8, -4, -7, 7, -40, 32, 13, 0, -12, 4, -14, 18, -12, 5,
            -2, -26, 28, -7, -48, 11, -8, -2, 14, -1, -5, 2, 6, -14, 4, -65, 52, 11, -3, -63, 63, 0, 3, -6, 5, -2, -8,
            1, -14, 6, 2, -8, 11, -1, -5, 2, -53, -6, -12, -1, -2, -5, 48, -46, 46, 3, 14, -1, -5, 2, 6, -14, 4, -20,
            -46, 46, 5, 11, -3, -63, -2, -5, 56, 8, -10, 11, -12, 0, -41, -16, -5, 10, -44, 34, -17, 36, -10, -12};
    /**
     * Base for many computed lookupString arguments, for example seedValue | 0x49 = 166 | 73 =
     * 239, which gives a string 263 - 239 = 24 bytes long. It is a mutable static, so any write
     * changes every string built from it afterwards.
     */
    static int seedValue = 166;
    static int opCounter = 0;
    static int opSlot = 1;
    /**
     * Built once at class load, and depends on lookupBytes and seedValue already being set; that
     * holds only because they are declared above it. The same prefix is stored in all three
     * listener configs.
     */
    private static final String eventPrefix = lookupString(lookupBytes[42], (byte) (lookupBytes[42] | 0x6d), (short) lookupBytes[4])
            + LocalEventConsts.EVENT_KEY_DESTINATION_URL
            + lookupString(244, lookupBytes[447], (short) (lookupBytes[447] | 0x240))
            + lookupString(260, lookupBytes[42], (short) (lookupBytes[42] | 0x45f))
            + lookupString(249, (byte) (lookupBytes[1123] + 1), (short) (seedValue | 0x210));

    // Decodes a string from the packed lookup table.
    private static String lookupString(int sizeOffset, short start, short offset) {
        // Builds size = 263 - sizeOffset bytes. The first is start + 9, and each next one adds
        // data[index] + 1 to the previous, with index starting at offset + 4 and advancing one
        // entry per byte, so size - 1 table entries are read.
        byte[] data = lookupBytes;
        // Example: sizeOffset 262 gives a single byte, start + 9, with no table read. A value of
        // 263 makes a zero-length array, so the first write throws. Larger values throw
        // NegativeArraySizeException. Each stored byte keeps only its low 8 bits.
        int size = 263 - sizeOffset;
        byte[] out = new byte[size];
        int last = size - 1;
        int value = start + 9;
        int index = offset + 4;
        int pos = 0;
        while (true) {
            out[pos] = (byte) value;
            if (pos == last) {
                // new String(bytes, 0) uses each byte as the low 8 bits of a char with a zero high
                // byte, so no charset is involved; intern makes equal results the same instance.
                return new String(out, 0).intern();
            }
            pos++;
            value = value + data[index] + 1;
            index++;
        }
    }

    /**
     * URLs already accepted in the current 100 ms window; guarded by this object's lock in
     * shouldHandleUrl and in its clear task.
     */
    private HashSet recentUrls = new HashSet<String>();
    /**
     * Data from the last impression extra, minus its timestamp, set by postImpressionExtra's
     * posted task; click, close and video-completion events copy its entries. Display paths null
     * it before posting a new display.
     */
    JSONObject extraData;
    /**
     * Per-display value read from the ad controller or dialog; fillAdInfo reports it for
     * non-banner ads, and close paths null it.
     */
    String adUrl;
    /**
     * True between a reported web-dialog display and its close; gates onDialogClicked and
     * onDialogClosed.
     */
    boolean adShowing;
    /**
     * Set when an interstitial activity is hooked, so onDialogDisplayed leaves reporting to the
     * activity path; only closeCurrentAd clears it.
     */
    boolean interstitialShown;
    /**
     * Time taken when an ad-view activity is hooked. Nonzero means a display is still to be
     * reported; onInterstitialDisplayed sends it once and sets this back to 0.
     */
    long displayTimestamp;

    /**
     * Impression-extra data waiting for an ad to attach to; consumed (set to null) when
     * postImpressionExtra schedules a post.
     */
    JSONObject pendingData;

    /**
     * True once an extra has been scheduled for the current display; while true, display paths
     * keep pendingData instead of rebuilding it.
     */
    boolean extraScheduled;


    /**
     * Set by the explicit click paths; while true, ClickListenerWrapper's deferred fallback posts
     * nothing. Reset only when an ad-view activity is hooked or a video starts.
     */
    boolean clickHandled;

    /**
     * Ad shown through a hooked activity's listeners; while set, handleAdClosed posts a close and
     * onDisplayedExtra prefers it.
     */
    AppLovinAd currentAd;

    /**
     * Ad behind the last web dialog display, read from its WebView; assigned even when that
     * display is not reported.
     */
    AppLovinAd lastWebAd;

    /**
     * Makes the reward event post once per ad; handleAdClosed resets it.
     */
    private boolean rewarded;
    /**
     * Maps each banner WebView to the ad key it reported. Keys are weak, so once a view is garbage
     * collected its entry disappears and the same ad key can be reported again.
     */
    WeakHashMap<WebView, String> viewUrls = new WeakHashMap<WebView, String>();

    /**
     * Reports a close only while an activity-shown ad is current, then clears the flags so the
     * next display starts fresh. handleAdClosed already clears extraScheduled and pendingData when
     * it posts; the repeats here cover the case where no ad was current.
     */
    void closeCurrentAd() {
        if (currentAd != null) {
            handleAdClosed(currentAd);
        }
        interstitialShown = false;
        extraScheduled = false;
        pendingData = null;
    }

    private void onInterstitialDisplayed(AppLovinAd ad) {
        // The display listener, video start and reward callbacks all call this for one ad; the
        // timestamp check below lets only the first of them post the display.
        currentAd = ad;
        // If an extra was already scheduled, pendingData is kept as is; otherwise it is derived
        // from the ad. buildAdData returns null on failure, which the null check at the end
        // tolerates.
        if (!extraScheduled) {
            pendingData = buildAdData(ad);
        }
        // displayTimestamp is set only by hookAdViewActivity, so a display is posted only after
        // that hook ran, and the event carries the hook time rather than the callback time.
        if (displayTimestamp > 0L) {
            LogUtils.LogDebug(lookupString((short) (seedValue | 0x49), (byte) -lookupBytes[110], (short) 504),
                    lookupString(251, (short) 88, (short) 1289));
            JSONObject displayData = fillAdInfo(ad, new JSONObject());
            try {
                displayData.put(LocalEventConsts.EVENT_KEY_TIMESTAMP, displayTimestamp);
            } catch (JSONException ignored) {}
            // Drops the previous display's extra so its entries don't reach this ad's click or
            // close events before the new extra arrives.
            extraData = null;
            LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, displayData);
            // Reset before posting the extra, so later calls for the same display skip this block.
            displayTimestamp = 0L;
            if (pendingData != null) {
                postImpressionExtra(pendingData, ad);
            }
        }
    }

    void onDisplayedExtra(JSONObject data) {
        // An extra goes to the activity ad first, then to the web dialog ad. With neither known,
        // it waits in pendingData for the next display path that finds it non-null.
        // postImpressionExtra drops it if one is already scheduled.
        if (currentAd != null) {
            postImpressionExtra(data, currentAd);
        } else if (lastWebAd != null) {
            postImpressionExtra(data, lastWebAd);
        } else {
            pendingData = data;
        }
    }

    void onDialogClicked(JSONObject data, WebView webView) {
        // Only clicks during a reported dialog display count. clickHandled is set even when the
        // URL is then filtered or repeated, so the deferred click fallback stays silent too.
        if (adShowing) {
            clickHandled = true;
            // optString gives an empty string when the key is missing, and that empty string still
            // goes through the 100 ms dedup.
            if (!shouldHandleUrl(data.optString(LocalEventConsts.EVENT_KEY_CLICK_URL))) {
                return;
            }
            LogUtils.LogDebug(lookupString((short) (seedValue | 0x49), (byte) -lookupBytes[110], (short) 504),
                    lookupString((short) (seedValue | 0x50), (byte) (lookupBytes[247] - 1), (short) 297));
            if (extraData != null) {
                // Adds the saved extra's entries to the click data before ad fields are added.
                IntegrationUtils.copyJSONEntries(data, extraData);
            }
            // postWebEvent looks the ad up again from the WebView and posts nothing if none is
            // found.
            postWebEvent(LocalEventConsts.EVENT_AD_CLICKED, data, webView);
        }
    }

    void onDialogDisplayed(JSONObject data, WebView webView, AppLovinAdView adView) {
        // Reflection reads the ad out of the WebView; the result is null on failure, after an
        // error report.
        lastWebAd = findAdFromView(webView);
        // With lastWebAd null, buildAdData fails inside its own try, reports an error and yields a
        // null pendingData.
        if (!extraScheduled) {
            pendingData = buildAdData(lastWebAd);
        }
        // Skips when an interstitial activity owns this display, when no ad was found, or when the
        // ad id is -1.
        if (interstitialShown || lastWebAd == null || lastWebAd.getAdIdNumber() == -1L) {
            return;
        }
        LogUtils.LogDebug(lookupString((short) (seedValue | 0x49), (byte) -lookupBytes[110], (short) 504),
                lookupString(244, (byte) (lookupBytes[247] - 1), (short) 1232));
        adShowing = true;
        // If the controller can't be read, findStringField receives null, reports the failure and
        // returns null, so fillAdInfo falls back to its default value.
        adUrl = findStringField(extractAdViewController(adView));
        extraData = null;
        // fillAdInfo writes into, and returns, the caller's data object.
        LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, fillAdInfo(lastWebAd, data));
        if (pendingData != null) {
            postImpressionExtra(pendingData, lastWebAd);
        }
    }

    void onInterstitialClicked(JSONObject data) {
        // Unlike onDialogClicked, there is no adShowing gate here. With currentAd null, fillAdInfo
        // fails at its first call on the ad; the error is reported and the click posts with only
        // the caller's fields.
        clickHandled = true;
        if (shouldHandleUrl(data.optString(LocalEventConsts.EVENT_KEY_CLICK_URL))) {
            LogUtils.LogDebug(lookupString((short) (seedValue | 0x49), (byte) -lookupBytes[110], (short) 504),
                    lookupString(253, (short) 88, (short) 726));
            if (extraData != null) {
                IntegrationUtils.copyJSONEntries(data, extraData);
            }
            LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, fillAdInfo(currentAd, data));
        }
    }

    void onDialogClosed(JSONObject data, WebView webView) {
        // Only a close that follows a reported display counts; afterwards all dialog state is
        // cleared.
        if (adShowing) {
            LogUtils.LogDebug(lookupString((short) (seedValue | 0x49), (byte) -lookupBytes[110], (short) 504),
                    lookupString((short) (seedValue | 0x51), (byte) (lookupBytes[247] - 1), (short) 313));
            adShowing = false;
            if (extraData != null) {
                IntegrationUtils.copyJSONEntries(data, extraData);
            }
            // Posted before adUrl is cleared, so the close event still carries this display's
            // value.
            postWebEvent(LocalEventConsts.EVENT_AD_CLOSED, data, webView);
            adUrl = null;
            extraScheduled = false;
            pendingData = null;
            lastWebAd = null;
        }
    }

    void onBannerDisplayed(JSONObject data, WebView webView) {
        // Missing or non-banner ads are ignored.
        AppLovinAd ad = findAdFromView(webView);
        if (isBannerAd(ad)) {
            // The key comes from the ad's JSON, or from an IntegrationUtils string lookup when no
            // JSON is found, and may be null. A null key counts too: while a view holding null is
            // alive, later keyless banners are not reported.
            String adKey = getAdUrl(ad);
            // each banner is reported once, whichever view shows it
            if (!viewUrls.values().contains(adKey)) {
                // Adds the destination URL from buildAdData to the caller's data.
                IntegrationUtils.copyJSONEntries(data, buildAdData(ad));
                viewUrls.put(webView, getAdUrl(ad));
                LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, fillAdInfo(ad, data));
            }
        }
    }

    @Override
    public final void initialize(Context context) {
        // Each of the three groups hands a config to IntegrationUtils and then registers handlers
        // named by a base event constant plus two suffixes. The second suffix is the same call the
        // matching config stores under its shared key, so config and handler names match; changing
        // one without the other breaks that match.
        IntegrationUtils.setupActivityListener(buildInterstitialConfig());

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED + lookupString(262, lookupBytes[420], (short) 871) + lookupString(235, lookupBytes[72], (short) 1133), new AppLovinInterstitialDisplayedEvent(this));

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED_EXTRA + lookupString(262, lookupBytes[420], (short) 871) + lookupString(235, lookupBytes[72], (short) 1133), new AppLovinInterstitialDisplayedExtraEvent(this));
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLICKED + lookupString(262, lookupBytes[420], (short) 871) + lookupString(235, lookupBytes[72], (short) 1133), new AppLovinInterstitialClickedEvent(this));
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLOSED + lookupString(262, lookupBytes[420], (short) 871) + lookupString(235, lookupBytes[72], (short) 1133), new AppLovinInterstitialClosedEvent(this));

        // Uses the plain constant with no suffix, unlike every other registration here.
        LocalEventManager.register(LocalEventConsts.EVENT_ACTIVITY_CREATED, new AppLovinActivityCreatedEvent(this));

        // Web dialog group: the same pattern, with the suffix stored by buildAdViewConfig.
        IntegrationUtils.setupDialogListener(buildAdViewConfig());

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED + lookupString(262, lookupBytes[420], (short) 871) + lookupString(237, lookupBytes[72], (short) 272), new AppLovinAdViewDisplayedEvent(this));
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED_EXTRA + lookupString(262, lookupBytes[420], (short) 871) + lookupString(237, lookupBytes[72], (short) 272), new AppLovinAdViewDisplayedExtraEvent(this));
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLICKED + lookupString(262, lookupBytes[420], (short) 871) + lookupString(237, lookupBytes[72], (short) 272), new AppLovinAdViewClickedEvent(this));
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLOSED + lookupString(262, lookupBytes[420], (short) 871) + lookupString(237, lookupBytes[72], (short) 272), new AppLovinAdViewClosedEvent(this));

        // Banner group: only displayed and clicked handlers are registered, with the suffix stored
        // by buildBannerConfig.
        IntegrationUtils.setupViewListeners(buildBannerConfig());

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED + lookupString(262, lookupBytes[420], (short) 871) + lookupString(249, lookupBytes[72], (short) 435), new AppLovinBannerDisplayedEvent(this));
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLICKED + lookupString(262, lookupBytes[420], (short) 871) + lookupString(249, lookupBytes[72], (short) 435), new AppLovinBannerClickedEvent(this));
    }

    @Override
    public final String getListenerName() {
        // start = 166 | 0x59 = 255, so the name is 263 - 255 = 8 bytes long and starts from start
        // & 0x158 = 88. fillAdInfo uses the same expression for EVENT_KEY_INTEGRATION, so every
        // event's integration field equals this name.
        short start = (short) (seedValue | 0x59);
        return lookupString(start, (byte) (start & 0x158), (short) 624);
    }

    @Override
    public final String getListenerVersion() {
        // fillAdInfo writes the same call as the EVENT_KEY_IV value.
        return lookupString(258, lookupBytes[533], (short) 631);
    }

    @Override
    public final String getSdkVersion() {
        String version = null;
        try {
            // Reads a static field by name without setAccessible, so a missing or inaccessible
            // field throws and the fallback runs.
            Field f = AppLovinSdk.class.getDeclaredField(lookupString(256, lookupBytes[105], (short) 485));
            version = (String) f.get(null);
        } catch (Exception e) {
            try {
                // The fallback asks IntegrationUtils for a string from the class. If it also
                // fails, the method returns null. fillAdInfo calls this for every event, repeating
                // the reflection each time.
                version = IntegrationUtils.getFirstString(AppLovinSdk.class, lookupString(251, lookupBytes[47], (short) 906));
            } catch (Exception ignored) {}
        }
        return version;
    }

    @Override
    public final String getMinSdkVersion() {
        return lookupString(258, (byte) -lookupBytes[264], (short) 1054);
    }

    @Override
    public final String getMaxSdkVersion() {
        return lookupString(258, lookupBytes[276], (short) 888);
    }

    @Override
    public final void shutdown() {}

    private static JSONObject buildInterstitialConfig() {
        // Four entries: the interstitial activity class name, the suffix also used by the first
        // handler group, the shared event prefix, and a flag set to true. The last three keys are
        // shared with the other config builders.
        JSONObject config = new JSONObject();
        try {
            config.put(lookupString(249, (short) 88, (short) 681), AppLovinInterstitialActivity.class.getName());
            config.put(lookupString(249, (short) 96, (short) 837), lookupString(235, lookupBytes[72], (short) 1133));
            config.put(lookupString(253, (short) 97, (short) 1110), eventPrefix);
            config.put(lookupString((short) (seedValue | 0x51), (short) 108, (short) 735), true);
        } catch (JSONException e) {
            LogUtils.LogError(lookupString((short) (seedValue | 0x49), (byte) -lookupBytes[110], (short) 504),
                    lookupString(234, lookupBytes[706], (short) 1192) + e
                            + lookupString(260, lookupBytes[1093], (short) (seedValue | 0x150)) + e.getLocalizedMessage());
        }
        return config;
    }

    private static JSONObject buildAdViewConfig() {
        // Same layout as buildInterstitialConfig, but holds the AdView class name under its own
        // key, with the suffix of the second handler group.
        JSONObject config = new JSONObject();
        try {
            config.put(lookupString(250, (short) 109, (short) 1121), AppLovinAdView.class.getName());
            config.put(lookupString(249, (short) 96, (short) 837), lookupString(237, lookupBytes[72], (short) 272));
            config.put(lookupString(253, (short) 97, (short) 1110), eventPrefix);
            config.put(lookupString((short) (seedValue | 0x51), (short) 108, (short) 735), true);
        } catch (JSONException e) {
            LogUtils.LogError(lookupString((short) (seedValue | 0x49), (byte) -lookupBytes[110], (short) 504),
                    lookupString(234, lookupBytes[706], (short) 1192) + e
                            + lookupString(260, lookupBytes[1093], (short) (seedValue | 0x150)) + e.getLocalizedMessage());
            return config;
        }
        final int step = opCounter + 31;
        opSlot = step % 128;
        final int parity = step % 2;
        switch (parity != 0 ? 92 : 52) {
            case 52:
                break;
            default:
                return config;
        }

        return config;
    }

    private static JSONObject buildBannerConfig() {
        // The banner config has one extra entry. Its value is the same string wrapRewardListeners
        // uses as the class-name prefix it recurses into.
        JSONObject config = new JSONObject();
        try {
            config.put(lookupString(248, (short) 88, (short) 892), AppLovinAdView.class.getName());
            config.put(lookupString(250, (short) 88, (short) 1220), lookupString(250, lookupBytes[44], (short) 1250));
            config.put(lookupString(249, (short) 96, (short) 837), lookupString(249, lookupBytes[72], (short) 435));
            config.put(lookupString(253, (short) 97, (short) 1110), eventPrefix);
            config.put(lookupString((short) (seedValue | 0x51), (short) 108, (short) 735), true);
        } catch (JSONException e) {
            LogUtils.LogError(lookupString((short) (seedValue | 0x49), (byte) -lookupBytes[110], (short) 504),
                    lookupString(234, lookupBytes[706], (short) 1192) + e
                            + lookupString(260, lookupBytes[1093], (short) (seedValue | 0x150)) + e.getLocalizedMessage());
            return config;
        }
        final int step = opCounter + 75;
        opSlot = step % 128;
        final int parity = step % 2;
        switch (parity != 0 ? 92 : 52) {
            case 52:
                break;
            default:
                return config;
        }
        return config;
    }

    private static String findStringField(Object obj) {
        // Reads the first String field the helper finds on obj's class, passing the FINAL modifier
        // argument. A null field value returns a fixed fallback string. Any failure, including a
        // null obj or a missing field, is reported and returns null.
        String value = null;
        try {
            Field field = IntegrationUtils.getFirstFieldOfType(obj.getClass(), String.class, 0, Modifier.FINAL);
            field.setAccessible(true);
            value = (String) field.get(obj);
            switch (value == null ? 1 : 0) {
                case 1:
                    return lookupString(259, (short) 101, (short) 572);
            }
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(lookupString((short) (seedValue | 0x49), (byte) -lookupBytes[110], (short) 504),
                    lookupString((short) (seedValue | 0x48), lookupBytes[706], (short) 1165) + e.getLocalizedMessage(),
                    lookupString((short) (seedValue | 0x59), lookupBytes[72], (short) (lookupBytes[72] | 0x4c6)), e);
            return null;
        }
        final int step = opSlot + 125;
        opCounter = step % 128;
        final int parity = step % 2;
        switch (parity != 0 ? 9 : 92) {
            case 9:
                break;
            default:
                return value;
        }
        return value;
    }

    /**
     * At most one extra is scheduled per display. extraScheduled stays true until a close path
     * clears it, so later calls before then are dropped.
     */
    private void postImpressionExtra(final JSONObject data, final AppLovinAd ad) {

        if (!extraScheduled) {
            extraScheduled = true;
            // pendingData is consumed here so a later display path doesn't post it again.
            pendingData = null;

            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one; the task runs after the current callback returns.
            new Handler().post(new SafeRunnable() {
                @Override
                public void safeRun() {
                    // extraData is taken from data before fillAdInfo runs below. Removing the
                    // timestamp keeps it out of later click, close and completion events.
                    extraData = IntegrationUtils.copyJSONObject(data);
                    extraData.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);

                    LocalEventManager.post(LocalEventConsts.EVENT_IMP_EXTRA, fillAdInfo(ad, data));
                }
            });
        }
    }

    private static JSONObject buildAdData(AppLovinAd ad) {
        // Tries three sources for the destination URL in order: the ad's JSON, the ad's toString
        // text, then its String fields. Each is used only when the one before gave null or empty.
        JSONObject data = null;

        try {
            data = new JSONObject();

            String url = getUrlFromData(ad);

            if (TextUtils.isEmpty(url)) {
                url = parseUrlFromToString(ad);
            }

            if (TextUtils.isEmpty(url)) {
                url = findUrlInFields(ad);
            }

            data.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, url);
        } catch (Exception e) {
            // A null ad ends here, because findAdJson calls ad.getClass(); the result is null,
            // which callers check for.
            IntegrationUtils.sendErrorForIntegration(lookupString((short) (seedValue | 0x49), (byte) -lookupBytes[110], (short) 504),
                    lookupString(225, lookupBytes[706], (short) 535),
                    lookupString((short) (seedValue | 0x59), lookupBytes[72], (short) (lookupBytes[72] | 0x4c6)), e);
            data = null;
        }

        return data;
    }

    void handleAdClosed(AppLovinAd ad) {
        // Gated on currentAd rather than the argument, so a hide callback after the state was
        // cleared posts nothing.
        if (currentAd != null) {
            short start = (short) (seedValue | 0x58);
            LogUtils.LogDebug(lookupString((short) (seedValue | 0x49), (byte) -lookupBytes[110], (short) 504),
                    lookupString(start, (byte) (start & 0x158), (short) (seedValue | 0x448)));

            JSONObject closeData = new JSONObject();
            // The close carries the saved extra entries but none of the caller's data.
            if (extraData != null) {
                IntegrationUtils.copyJSONEntries(closeData, extraData);
            }
            LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, fillAdInfo(ad, closeData));

            // Clearing rewarded lets the next ad post its own reward event.
            currentAd = null;
            adUrl = null;
            rewarded = false;
            extraScheduled = false;
            pendingData = null;
        }

    }

    private void postWebEvent(String event, JSONObject extra, WebView webView) {
        // Resolves the ad from the WebView at event time; events for views without a readable ad
        // are dropped.
        AppLovinAd ad = findAdFromView(webView);

        if (ad != null) {
            LocalEventManager.post(event, fillAdInfo(ad, extra));
        }
    }

    private static AdViewController extractAdViewController(AppLovinAdView view) {
        AdViewController controller = null;
        try {
            // Catches Throwable, so an SDK without this method (NoSuchMethodError) falls back to
            // reading the first AdViewController field. If both fail, null is returned.
            controller = view.getAdViewController();
        } catch (Throwable error) {
            try {
                Field field = IntegrationUtils.getFirstFieldOfType(view, AdViewController.class);
                field.setAccessible(true);
                controller = (AdViewController) field.get(view);
            } catch (Exception e) {
                IntegrationUtils.sendErrorForIntegration(lookupString((short) (seedValue | 0x49), (byte) -lookupBytes[110], (short) 504),
                        lookupString(219, lookupBytes[706], (short) 936) + e.getLocalizedMessage(),
                        lookupString((short) (seedValue | 0x59), lookupBytes[72], (short) (lookupBytes[72] | 0x4c6)), e);
            }
        }

        return controller;
    }


    private synchronized boolean shouldHandleUrl(final String url) {
        // Returns true at most once per URL within the window, and never for filtered URLs.
        // Example: the same click URL passed twice 20 ms apart gives true then false; after the
        // clear task runs it gives true again.
        boolean shouldPost = !recentUrls.contains(url);
        if (shouldPost) {

            // Null or empty URLs skip the filter and are only deduplicated; HashSet accepts null.
            if (!TextUtils.isEmpty(url)) {
                String sitePrefix = lookupString(236, (short) 88, (short) (seedValue | 0x248));
                // Rejects URLs starting with either of two prefixes, and URLs starting with
                // sitePrefix unless they continue with one of four allowed paths, the last being
                // the SDK's immediate click-tracking URI.
                shouldPost = !url.startsWith(lookupString((short) (seedValue | 0x41), (short) 95, (short) 575))
                        && !url.startsWith(lookupString(225, (short) 95, (short) 448))
                        && !(url.startsWith(sitePrefix)
                        && !url.startsWith(sitePrefix + lookupString((short) (seedValue | 0x59), lookupBytes[76], (short) 707))
                        && !url.startsWith(sitePrefix + lookupString(243, lookupBytes[76], (short) 917))
                        && !url.startsWith(sitePrefix + lookupString(241, lookupBytes[76], (short) 850))
                        && !url.startsWith(sitePrefix + AppLovinAdServiceImpl.URI_TRACK_CLICK_IMMEDIATELY));
            }
            if (shouldPost) {
                recentUrls.add(url);

                // Each accepted URL schedules a clear of the whole set, so a URL added late in an
                // earlier URL's window is forgotten before 100 ms pass. Like postImpressionExtra,
                // this needs a Looper on the calling thread.
                new Handler().postDelayed(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        synchronized (AppLovinIntegration.this) {
                            recentUrls.clear();
                        }
                    }
                }, 100);

                return true;
            }
        }
        return false;
    }

    static boolean isBannerAd(AppLovinAd ad) {
        // Compares the size by reference against three constants; a null ad is never a banner.
        return ad != null && (ad.getSize() == AppLovinAdSize.BANNER ||
                ad.getSize() == AppLovinAdSize.LEADER || ad.getSize() == AppLovinAdSize.MREC);
    }

    private static AppLovinAd findAdFromView(WebView webView) {
        AppLovinAd ad = null;
        try {
            // Takes the first AppLovinAd-typed field of the WebView. A null view or a missing
            // field ends in the catch, which reports the error, and null is returned.
            Field field = IntegrationUtils.getFirstFieldOfType(webView, AppLovinAd.class);
            field.setAccessible(true);
            ad = (AppLovinAd) field.get(webView);
        }  catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(lookupString((short) (seedValue | 0x49), (byte) -lookupBytes[110], (short) 504),
                    lookupString(217, lookupBytes[706], (short) 635) + e.getLocalizedMessage(),
                    lookupString((short) (seedValue | 0x59), lookupBytes[72], (short) (lookupBytes[72] | 0x4c6)), e);
        }

        return ad;
    }

    private JSONObject fillAdInfo(AppLovinAd ad, JSONObject data) {
        // The caller's object is mutated and returned. Puts run in order, so if one throws (a null
        // ad fails at the first), the object keeps only the fields added before it; the error is
        // reported, not thrown.
        try {
            short typeStart = (short) (seedValue | 0x59);
            data.put(lookupString(typeStart, (byte) (typeStart & 0x158), (short) 1385), ad.getType());
            data.put(lookupString(typeStart, (byte) (typeStart & 0x158), (short) 1058), ad.getSize());
            short videoStart = (short) (seedValue | 0x58);
            data.put(lookupString(videoStart, (byte) (videoStart & 0x158), (short) 527), ad.isVideoAd());
            // The id comes from the ad's JSON when a JSON field is found, else from the numeric ad
            // id. A missing JSON key gives null, and org.json's put with a null value removes the
            // key.
            data.put(lookupString(257, (short) 88, (short) 1160), findAdJson(ad) == null ? String.valueOf(ad.getAdIdNumber()) : findAdJson(ad).optString(lookupString(258, (short) 88, (short) 1285), null));

            String urlKey = lookupString(252, (short) 88, (short) lookupBytes[42]);
            String url;

            // Banners get null, so the key is removed. Other ads use adUrl from the hooks, or a
            // fixed default when none was read.
            if (isBannerAd(ad)) {
                url = null;
            } else if (adUrl != null) {
                url = adUrl;
            } else {
                url = lookupString(259, (short) 101, (short) 1189);
            }

            data.put(urlKey, url);

            Advertising.AdType type = getAdType(ad);

            // A hex hashCode identifies the ad object across this instance's events.
            data.put(LocalEventConsts.EVENT_KEY_AD_HASH, Integer.toHexString(ad.hashCode()));
            data.put(LocalEventConsts.EVENT_KEY_AD_TYPE, type != null ? type.getValue() : null);
            short nameStart = (short) (seedValue | 0x59);
            data.put(LocalEventConsts.EVENT_KEY_INTEGRATION, lookupString(nameStart, (byte) (nameStart & 0x158), (short) 624));
            data.put(LocalEventConsts.EVENT_KEY_IV, lookupString(258, lookupBytes[533], (short) 631));
            data.put(LocalEventConsts.EVENT_KEY_SIV, getSdkVersion());

            // A click URL already supplied by the caller wins. Otherwise the same three sources as
            // buildAdData are tried, and nothing is written when all are empty.
            if (!data.has(LocalEventConsts.EVENT_KEY_CLICK_URL)) {
                String clickUrl = getUrlFromData(ad);
                if (TextUtils.isEmpty(clickUrl)) {
                    clickUrl = parseUrlFromToString(ad);
                }
                if (TextUtils.isEmpty(clickUrl)) {
                    clickUrl = findUrlInFields(ad);
                }
                if (!TextUtils.isEmpty(clickUrl)) {
                    data.put(LocalEventConsts.EVENT_KEY_CLICK_URL, clickUrl);
                }
            }

        } catch (Throwable e) {
            IntegrationUtils.sendErrorForIntegration(lookupString((short) (seedValue | 0x49), (byte) -lookupBytes[110], (short) 504),
                    lookupString(235, lookupBytes[706], (short) 1027) + e.getLocalizedMessage(),
                    lookupString((short) (seedValue | 0x58), lookupBytes[72], (short) 718), e);
        }
        return data;
    }

    static String getAdUrl(AppLovinAd ad) {
        // Uses a key from the ad's JSON when found; otherwise IntegrationUtils searches the ad for
        // a string. findAdJson runs twice here.
        return findAdJson(ad) == null ? IntegrationUtils.getFirstString(ad, lookupString(223, (short) 95, (short) 1346)) :
                findAdJson(ad).optString(lookupString(245, lookupBytes[44], (short) 871), null);
    }

    private static String getUrlFromData(AppLovinAd ad) {
        // optString without a default returns an empty string for a missing key, which is why
        // callers test with TextUtils.isEmpty. The result is null only when no JSON field is
        // found.
        return findAdJson(ad) == null ? null : findAdJson(ad).optString(lookupString((short) (seedValue | 0x58), lookupBytes[44], (short) (seedValue | 0x450)));
    }

    private static JSONObject findAdJson(AppLovinAd ad) {
        try {
            // A null field means no JSON field was found. Only IllegalAccessException is caught,
            // so a null ad throws NullPointerException to the caller.
            Field field = IntegrationUtils.getFirstFieldOfType(ad.getClass(), JSONObject.class, 0, true, 0, 0, true, 2);
            if (field != null) {
                return (JSONObject) field.get(ad);
            }
        } catch (IllegalAccessException ignored) {}

        return null;
    }

    private static String parseUrlFromToString(AppLovinAd ad) {
        String url = null;
        try {

            // Cuts toString in three steps: from the first marker, then from the next marker, then
            // from just after that one-character marker (its size is 263 - 262 = 1) up to a
            // two-character end marker. If any marker is missing, indexOf gives -1 and substring
            // throws, so null is returned.
            String toString = ad.toString();
            toString = toString.substring(toString.indexOf(lookupString(243, lookupBytes[44], (short) 1300)));
            toString = toString.substring(toString.indexOf(lookupString(262, lookupBytes[447], (short) 714)));
            url = toString.substring(1, toString.indexOf(lookupString(261, lookupBytes[447], (short) 680)));
        } catch (Exception ignored) {

        }

        return url;
    }

    private static String findUrlInFields(AppLovinAd ad) {

        String url = null;

        // With JSON available, only one JSON string value is passed to extractUrl. A missing key
        // gives an empty string, which extractUrl returns unchanged.
        if (findAdJson(ad) != null) {
            url = extractUrl(findAdJson(ad).optString(lookupString(259, (short) 95, (short) 1319)));
        } else {
            // Without JSON, scans the String fields declared by the ad's own class, not its
            // superclasses, in reflection order. Returns the first that parses as a URI whose host
            // doesn't contain a fixed substring.
            Field[] fields = ad.getClass().getDeclaredFields();

            for (int i = 0, size = fields.length; i < size; i++) {
                Field field = fields[i];
                if (field.getType().equals(String.class)) {
                    field.setAccessible(true);
                    try {
                        // A null field value makes contains throw; the catch below moves on to the
                        // next field, as it does for a URISyntaxException.
                        url = (String) field.get(ad);

                        if (url.contains(lookupString(258, lookupBytes[67], (short) 714))) {

                            // Values containing the marker hold the URL inside longer text, which
                            // extractUrl cuts out before parsing.
                            url = extractUrl(url);
                        }
                        URI parsed = new URI(url);
                        if (parsed.getHost() != null && !parsed.getHost().contains(lookupString(251, (short) 88, (short) 491))) {
                            return url;
                        }

                    } catch (Exception ignored) {}
                }
            }

            // url still holds the last field read, so it is reset to show that no field qualified.
            url = null;
        }

        return url;
    }

    private static String extractUrl(String url) {
        // Finds each occurrence of key and takes the text from just after it up to the next double
        // quote. The first such candidate that contains a second marker replaces url. Example: for
        // <key>a" … <key>b" where only b holds the marker, the result is b. With no match, the
        // input comes back unchanged.
        String key = lookupString(257, (short) 95, (short) 1105);

        int res = url.indexOf(key);

        // The test is res > 0, so an occurrence at index 0 is never examined; if the first
        // occurrence is at index 0, none are.
        while (res > 0) {
            int end = res + key.length();

            // With no closing quote, end2 is -1 and substring throws
            // StringIndexOutOfBoundsException. findUrlInFields's field loop catches it; its JSON
            // branch passes it up to the caller's handler.
            int end2 = url.indexOf('"', end);

            String cand = url.substring(end, end2);
            if (cand.contains(lookupString((short) (seedValue | 0x48), (short) 88, (short) 1322))) {
                url = cand;
                break;
            }

            // Searching from end2 moves past the current candidate; res <= 0 ends the loop.
            res = url.indexOf(key, end2);

            if (res <= 0) {
                break;
            }
        }

        return url;
    }

    private static Advertising.AdType getAdType(AppLovinAd ad) {
        // Incentivized ads are rewarded video, the three banner sizes are banners, and everything
        // else, including a null ad, is an interstitial.
        return ad != null && ad.getType().equals(AppLovinAdType.INCENTIVIZED) ? Advertising.AdType.REWARDED_VIDEO
                : isBannerAd(ad) ? Advertising.AdType.BANNER : Advertising.AdType.INTERSTITIAL;
    }

    // Walks the object graph (up to depth 7) and wraps every reward listener found.
    private void wrapRewardListeners(Object target, int depth, Set<Object> visited) {
        // Depth 0 is the object passed in, so objects up to six references away are scanned.
        // visited uses equals and hashCode and stops cycles.
        if (depth == 7 || target == null || visited.contains(target)) {
            return;
        }
        visited.add(target);
        Field[] fields = IntegrationUtils.getFields(target);
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                // A reward-listener field is replaced even when null, giving a wrapper with no
                // delegate. An existing wrapper is left alone, so repeated hooks don't nest
                // wrappers.
                if (AppLovinAdRewardListener.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    AppLovinAdRewardListener listener = (AppLovinAdRewardListener) field.get(target);
                    if (!(listener instanceof RewardListenerWrapper)) {
                        field.set(target, new RewardListenerWrapper(listener));
                    }
                } else if (field.get(target) instanceof WeakReference
                        && ((WeakReference) field.get(target)).get() != null) {
                    wrapRewardListeners(((WeakReference) field.get(target)).get(), depth + 1, visited);
                } else if (field.get(target) != null && field.get(target).getClass().getName()
                        .startsWith(lookupString(250, lookupBytes[44], (short) 1250))) {
                    wrapRewardListeners(field.get(target), depth + 1, visited);
                }
            } catch (IllegalAccessException e) {
                LogUtils.LogError(lookupString((short) (seedValue | 0x49), (byte) -lookupBytes[110], (short) 504),
                        lookupString(256, lookupBytes[706], (short) (lookupBytes[706] | 0x303)) + e.getLocalizedMessage());
            }
        }
    }

    void hookAdViewActivity(Activity activity) {
        try {
            // The timestamp is taken before any reflection, so a display stays pending even if the
            // steps below fail.
            displayTimestamp = IntegrationUtils.currentTimeInMilis();
            // A new display clears clickHandled so the click fallback can report again.
            clickHandled = false;
            // Finds the first AppLovinAdView field on the activity class. A missing field causes a
            // NullPointerException, which the outer catch reports.
            Field viewField = IntegrationUtils.getFirstFieldOfType(activity.getClass(), AppLovinAdView.class, 0,
                    true, 0, 0, true, 3);
            viewField.setAccessible(true);
            AppLovinAdView view = (AppLovinAdView) viewField.get(activity);
            if (view != null) {
                AdViewController controller = view.getAdViewController();
                Field listenerField = IntegrationUtils.getFirstFieldOfType(controller, AppLovinAdDisplayListener.class);
                listenerField.setAccessible(true);
                AppLovinAdDisplayListener listener = (AppLovinAdDisplayListener) listenerField.get(controller);
                // The instanceof check keeps a second hook of the same activity from wrapping the
                // wrapper. A null listener is wrapped too, and DisplayListenerWrapper skips a null
                // delegate.
                if (!(listener instanceof DisplayListenerWrapper)) {
                    controller.setAdDisplayListener(new DisplayListenerWrapper(listener));
                }
            }
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(lookupString((short) (seedValue | 0x49), (byte) -lookupBytes[110], (short) 504),
                    lookupString(236, lookupBytes[706], (short) 363) + e.getLocalizedMessage(),
                    lookupString((short) (seedValue | 0x59), lookupBytes[72], (short) (lookupBytes[72] | 0x4c6)), e);
        }
    }

    void hookInterstitialActivity(Activity activity) {
        // Only the SDK's interstitial activity is hooked.
        if (!(activity instanceof AppLovinInterstitialActivity)) {
            return;
        }
        try {
            // Set before any reflection, so web dialog displays during this activity are left to
            // the activity path even if hooking fails. It stays true after the early return below.
            interstitialShown = true;
            Field dialogField = IntegrationUtils.getFirstFieldOfType(activity.getClass(),
                    AppLovinInterstitialAdDialog.class, 0, false, 0, 0, true, 2);
            dialogField.setAccessible(true);
            AppLovinInterstitialAdDialog dialog = (AppLovinInterstitialAdDialog) dialogField.get(activity);
            if (dialog == null) {
                return;
            }
            // The click, playback and reward hooks each have their own try, so one failure doesn't
            // stop the others or the adUrl read.
            try {
                Field listenerField = IntegrationUtils.getFirstFieldOfType(dialog, AppLovinAdClickListener.class);
                listenerField.setAccessible(true);
                AppLovinAdClickListener listener = (AppLovinAdClickListener) listenerField.get(dialog);
                if (!(listener instanceof ClickListenerWrapper)) {
                    dialog.setAdClickListener(new ClickListenerWrapper(listener));
                }
            } catch (Exception e) {
                IntegrationUtils.sendErrorForIntegration(lookupString((short) (seedValue | 0x49), (byte) -lookupBytes[110], (short) 504),
                        lookupString((short) (seedValue | 0x41), lookupBytes[706], (short) 800) + e.getLocalizedMessage(),
                        lookupString((short) (seedValue | 0x59), lookupBytes[72], (short) (lookupBytes[72] | 0x4c6)), e);
            }
            try {
                Field listenerField = IntegrationUtils.getFirstFieldOfType(dialog, AppLovinAdVideoPlaybackListener.class);
                listenerField.setAccessible(true);
                AppLovinAdVideoPlaybackListener listener = (AppLovinAdVideoPlaybackListener) listenerField.get(dialog);
                if (!(listener instanceof VideoPlaybackListenerWrapper)) {
                    dialog.setAdVideoPlaybackListener(new VideoPlaybackListenerWrapper(listener));
                }
            } catch (Exception e) {
                IntegrationUtils.sendErrorForIntegration(lookupString((short) (seedValue | 0x49), (byte) -lookupBytes[110], (short) 504),
                        lookupString(222, lookupBytes[706], (short) 1065) + e.getLocalizedMessage(),
                        lookupString((short) (seedValue | 0x59), lookupBytes[72], (short) (lookupBytes[72] | 0x4c6)), e);
            }
            try {
                wrapRewardListeners(activity, 0, new HashSet<Object>());
            } catch (Exception e) {
                IntegrationUtils.sendErrorForIntegration(lookupString((short) (seedValue | 0x49), (byte) -lookupBytes[110], (short) 504),
                        lookupString(227, lookupBytes[706], (short) 328) + e.getLocalizedMessage(),
                        lookupString((short) (seedValue | 0x59), lookupBytes[72], (short) (lookupBytes[72] | 0x4c6)), e);
            }
            // adUrl is read from the dialog after the listeners are wrapped; it is null on
            // failure.
            adUrl = findStringField(dialog);
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(lookupString((short) (seedValue | 0x49), (byte) -lookupBytes[110], (short) 504),
                    lookupString((short) (seedValue | 0x48), lookupBytes[706], (short) 776) + e.getLocalizedMessage(),
                    lookupString((short) (seedValue | 0x59), lookupBytes[72], (short) (lookupBytes[72] | 0x4c6)), e);
        }
    }

    void onBannerClicked(JSONObject data, WebView webView) {
        // optString gives an empty string, not null, for a missing click URL.
        String clickUrl = data.optString(LocalEventConsts.EVENT_KEY_CLICK_URL);
        AppLovinAd ad = findAdFromView(webView);
        // The ad check runs first, so clicks on non-banner views never enter the dedup set.
        if (!isBannerAd(ad) || !shouldHandleUrl(clickUrl)) {
            return;
        }
        // Two prefixes mark expand and collapse actions. Any other URL counts as a real click and
        // gets the destination URL merged in.
        if (clickUrl.startsWith(lookupString(216, (short) 88, (short) 389))) {
            LocalEventManager.post(LocalEventConsts.EVENT_AD_EXPANDED, fillAdInfo(ad, data));
        } else if (clickUrl.startsWith(lookupString(214, (short) 88, (short) 979))) {
            LocalEventManager.post(LocalEventConsts.EVENT_AD_COLLAPSED, fillAdInfo(ad, data));
        } else {
            IntegrationUtils.copyJSONEntries(data, buildAdData(ad));
            LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, fillAdInfo(ad, data));
        }
    }

    /**
     * Posts the reward event once per ad, then forwards to the original listener when there is
     * one.
     */
    private final class RewardListenerWrapper implements AppLovinAdRewardListener {
        /**
         * Read only by decodeKey and the index expressions in userRewardVerified.
         */
        private static final byte[] keyBytes = {18, -61, -9, 114, -12, -2, -6, 7, -6, 13, -18, 22, -17, 14, -2, -5, 9, 11,
                -18, 3, 0, 13, -9, 11, -22};
        /**
         * Points at the enclosing instance so its private state can be updated.
         */
        private AppLovinIntegration owner = AppLovinIntegration.this;
        private AppLovinAdRewardListener delegate;

        public RewardListenerWrapper(AppLovinAdRewardListener listener) {
            delegate = listener;
        }

        @Override
        public final void userRewardVerified(AppLovinAd ad, Map map) {
            // Locks the wrapper, not the owner, so it orders only calls made on this wrapper.
            synchronized (this) {
                // Lets a reward callback stand in for the display callback: a display still
                // pending is posted first.
                owner.onInterstitialDisplayed(ad);
                if (!owner.rewarded) {
                    owner.rewarded = true;
                    JSONObject rewardData = owner.fillAdInfo(ad, new JSONObject());
                    try {
                        // Puts the reward amount, parsed as a double, and a currency string from
                        // the map. A missing or non-numeric amount throws and is ignored, which
                        // also skips the currency, but the reward event still posts.
                        rewardData.put(decodeKey((byte) -keyBytes[5], keyBytes[16], keyBytes[20]).intern(),
                                Double.parseDouble((String) map.get(decodeKey((byte) -keyBytes[5], keyBytes[13], (byte) -keyBytes[12])
                                        .intern())));
                        byte nameStart = keyBytes[19];
                        String currencyKey = decodeKey(nameStart, (byte) (nameStart + 1), keyBytes[20]).intern();
                        byte valueStart = keyBytes[20];
                        rewardData.put(currencyKey, (String) map.get(decodeKey(valueStart, valueStart, (byte) (valueStart | 0xf)).intern()));
                    } catch (Exception ignored) {}
                    LocalEventManager.post(LocalEventConsts.EVENT_AD_REWARDED, rewardData);
                }
            }
            // The original listener is called after any posting, whether or not a reward was
            // posted this time.
            if (delegate != null) {
                delegate.userRewardVerified(ad, map);
            }
        }

        @Override
        public final void userOverQuota(AppLovinAd ad, Map map) {
            // Quota, rejection, validation-failure and decline callbacks are only forwarded; no
            // events are posted for them.
            if (delegate != null) {
                delegate.userOverQuota(ad, map);
            }
        }

        @Override
        public final void userRewardRejected(AppLovinAd ad, Map map) {
            if (delegate != null) {
                delegate.userRewardRejected(ad, map);
            }
        }

        @Override
        public final void validationRequestFailed(AppLovinAd ad, int errorCode) {
            if (delegate != null) {
                delegate.validationRequestFailed(ad, errorCode);
            }
        }

        @Override
        public final void userDeclinedToViewAd(AppLovinAd ad) {
            if (delegate != null) {
                delegate.userDeclinedToViewAd(ad);
            }
        }

        /**
         * Works like lookupString with other constants: size = 8 - sizeOffset, the first byte is
         * 114 - startOffset, and each next byte subtracts keyBytes[index], with index starting at
         * 18 - indexOffset. Callers intern the result.
         */
        private static String decodeKey(int sizeOffset, int indexOffset, byte startOffset) {
            byte[] encoded = keyBytes;
            int size = 8 - sizeOffset;
            byte[] out = new byte[size];
            int index = 18 - indexOffset;
            int value = 114 - startOffset;
            int pos = 0;
            while (true) {
                out[pos] = (byte) value;
                if (++pos == size) {
                    return new String(out, 0);
                }
                value -= encoded[index];
                index++;
            }
        }
    }

    /**
     * Posts video start and full-completion events, then forwards to the original playback
     * listener.
     */
    private final class VideoPlaybackListenerWrapper implements AppLovinAdVideoPlaybackListener {
        private AppLovinIntegration owner = AppLovinIntegration.this;
        private AppLovinAdVideoPlaybackListener delegate;

        public VideoPlaybackListenerWrapper(AppLovinAdVideoPlaybackListener listener) {
            delegate = listener;
        }

        @Override
        public final void videoPlaybackBegan(AppLovinAd ad) {
            // A new video clears clickHandled so the click fallback can report clicks during it.
            owner.clickHandled = false;
            // Also acts as a display signal for the interstitial path.
            owner.onInterstitialDisplayed(ad);
            LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_STARTED, owner.fillAdInfo(ad, new JSONObject()));
            if (delegate != null) {
                delegate.videoPlaybackBegan(ad);
            }
        }

        @Override
        public final void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
            // Only fully watched videos post completion, with the saved extra entries; the
            // original listener is told of every end.
            if (fullyWatched) {
                JSONObject completedData = new JSONObject();
                if (owner.extraData != null) {
                    IntegrationUtils.copyJSONEntries(completedData, owner.extraData);
                }
                LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_COMPLETED, owner.fillAdInfo(ad, completedData));
            }
            if (delegate != null) {
                delegate.videoPlaybackEnded(ad, percentViewed, fullyWatched);
            }
        }
    }

    /**
     * Reports clicks the other click paths didn't, using a task posted after the SDK callback
     * returns.
     */
    private final class ClickListenerWrapper implements AppLovinAdClickListener {
        private AppLovinAdClickListener delegate;

        public ClickListenerWrapper(AppLovinAdClickListener listener) {
            delegate = listener;
        }

        @Override
        public final void adClicked(final AppLovinAd ad) {
            // Posting defers the checks, so a click path that sets clickHandled before the task
            // runs suppresses this report. The delegate below is called before the task runs.
            new Handler().post(new SafeRunnable() {
                // Read only by the loop in safeRun below.
                private static final byte[] encodedKey = {45, -100, 121, 38, -12, 3, 2, 42, -41};

                @Override
                public final void safeRun() {
                    // Clicks on rewarded video are never reported from here.
                    if (getAdType(ad) == Advertising.AdType.REWARDED_VIDEO) {
                        return;
                    }
                    if (AppLovinIntegration.this.clickHandled) {
                        return;
                    }
                    JSONObject clickData = AppLovinIntegration.this.fillAdInfo(ad, new JSONObject());
                    try {
                        // Builds a six-byte key: the first byte is 102, and each next one
                        // subtracts encodedKey[4] through encodedKey[8] in turn. The key is set to
                        // true.
                        byte[] out = new byte[6];
                        int index = 4;
                        int value = 102;
                        int pos = 0;
                        while (true) {
                            out[pos] = (byte) value;
                            if (++pos == 6) {
                                clickData.put(new String(out, 0).intern(), true);
                                break;
                            }
                            value -= encodedKey[index];
                            index++;
                        }
                    } catch (JSONException ignored) {}
                    // Saved extra entries are added after the ad fields.
                    if (AppLovinIntegration.this.extraData != null) {
                        IntegrationUtils.copyJSONEntries(clickData, AppLovinIntegration.this.extraData);
                    }
                    LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, clickData);
                }
            });
            if (delegate != null) {
                delegate.adClicked(ad);
            }
        }
    }

    /**
     * Routes the ad-view activity's display and hide callbacks into the shared display and close
     * logic, then forwards them.
     */
    private final class DisplayListenerWrapper implements AppLovinAdDisplayListener {
        private AppLovinIntegration owner = AppLovinIntegration.this;
        private AppLovinAdDisplayListener delegate;

        public DisplayListenerWrapper(AppLovinAdDisplayListener listener) {
            delegate = listener;
        }

        @Override
        public final void adDisplayed(AppLovinAd ad) {
            owner.onInterstitialDisplayed(ad);
            if (delegate != null) {
                delegate.adDisplayed(ad);
            }
        }

        @Override
        public final void adHidden(AppLovinAd ad) {
            // handleAdClosed posts only while currentAd is set, so a hide without a tracked
            // display is only forwarded.
            owner.handleAdClosed(ad);
            if (delegate != null) {
                delegate.adHidden(ad);
            }
        }
    }
}
