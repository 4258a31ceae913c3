/*
 * Turns an ad SDK's display, click, video-completion and close callbacks into posts on
 * LocalEventManager, each enriched with the ad type, ad unit id and video data through
 * addAdEventData. Ad details are gathered first, by processAdReport (reached from
 * handleMraidActivity) or by trackVastVideo, which fill the shared fields adUnitId, videoData,
 * impressionData, impressionExtras and clickUrl. trackAdDisplayed then snapshots the display event
 * into eventData, which click and completion events are built from. Clicks arrive either through
 * handleWebViewClick or through the local broadcast receiver set up by registerClickReceiver.
 * trackAdClosed posts the close, clears the per-ad fields and unregisters that receiver.
 */
package com.dralatec.traceback.integrations.mopub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mopub.common.AdReport;
import com.mopub.mobileads.BaseHtmlWebView;
import com.mopub.mobileads.MraidActivity;
import com.mopub.mobileads.MraidVideoPlayerActivity;
import com.mopub.mobileads.VastTracker;
import com.mopub.mobileads.VastVideoConfig;
import com.mopub.mraid.MraidBridge;
import com.mopub.mraid.MraidController;
import com.mopub.mraid.TBMraidBridge;
import com.mopub.network.AdResponse;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.WebViewClientWrapper;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the per-ad state shared by every tracking method; subclasses supply the ad type and decide
 * which activities count as showing or closing an ad.
 */
abstract class MopubAdTracker extends MoPubListener {

    // Encoded string table read by decodeString
    private static final byte[] STRING_TABLE = {114, -42, -114, -101, 14, -18, 12, -12, 18, 7, -22, 22, -17, 0, 22, -22, 14, 6, 0,
            -9, 17, -3, -11, 2, 9, -2, 3, -44, 1, 4, -2, 83, -70, 3, -14, 1, 12, -4, 8, 72, -64, -2, 19, -18, -10, 2,
            -2, -1, 85, -69, -11, 4, 3, 78, -44, -36, 18, -7, 6, 15, -18, 6, 0, -9, 32, -27, 12, -23, 21, -12, 50, -33,
            -16, 12, -12, 14, -10, -4, 64, 27, -1, 0, -4, 20, 41, 12, 1, -54, -2, -4, 6, -9, 12, 29, -34, 15, -2, -2,
            -2, -10, 4, -5, 6, 18, -20, -4, 10, 12, -11, 1, 5, 55, 12, 1, -61, -2, -7, 75, -62, -1, 0, -4, 20, 53, -52,
            -11, 3, -4, 18, -7, 6, 43, 12, 1, -67, 15, -14, 38, -34, 10, 5, -8, -5, 20, -18, 12, -5, 2, 31, -33, 4, 0,
            12, -12, -1, 12, 5, -13, -4, 18, -7, 6, 43, 12, 1, -51, -8, -2, -3, 15, -2, 27, -18, 6, 0, -9, 27, -28, 7,
            14, 6, 0, -9, 17, -22, 14, 5, -17, 25, -3, -8, 12, -17, 1, 21, -14, 14, -11, 9, 14, 6, 0, -9, 17, -21, 4, 7,
            -2, -16, 8, 6, -10, 22, -9, 6, 5, 1, 3, 2, 12, 34, -44, -33, 32, -36, 20, 26, -36, -5, 16, -12, 0, 0, 12,
            -10, 12, 9, -10, 33, -28, -9, 0, 16, -8, 10, -12, 49, -30, -17, 15, -2, 40, -35, -2, 29, -29, 8, -7, -4, 18,
            -7, 6, 43, 12, 1, -69, 3, 15, 3, -17, 3, 0, 6, 3, 11, -8, -2, -3, 15, -36, 18, -7, 6, -2, 35, -22, -14, -2,
            9, -2, 8, -44, 1, 4, -2, 83, -70, 3, -14, 1, 12, -4, 8, 72, -64, -2, 19, -18, -10, 2, -2, -1, 85, -69, -11,
            4, 3, 78, -44, -36, 18, -7, 6, 36, -33, -16, 12, -12, 14, -10, -4, 64, 27, 49, 5, 3, -63, -11, 1, 5, -2, 53,
            6, 12, 1, -61, -2, -7, 75, -62, -1, 0, -4, 20, 53, -52, -11, 3, 63, -43, -2, 61, -4, -53, 51, 3, -4, 5, -44,
            1, 4, -2, 83, -70, 3, -14, 1, 12, -4, 8, 72, -66, -8, 4, 7, -7, 76, -69, -11, 4, 3, 78, -76, -1, 0, -4, 20,
            67, -86, 19, 4, -19, 14, 5, -17, 62, 27, -44, 1, 4, -2, 83, -70, 3, -14, 1, 12, -4, 8, 72, -84, 4, 7, 77,
            -69, -11, 4, 3, 78, -53, -10, -17, 0, 33, -29, 18, -1, -7, 7, -12, 57, 27, -2, 48, -34, 17, -36, 10, 12, -2,
            -7, 75, -62, -1, 0, -4, 20, 53, -52, -11, 3, -11, 1, 5, -2, 58, 12, 1, -61, -2, -7, 75, -62, -1, 0, -4, 20,
            53, -52, -11, 3, -33, 32, -36, 20, -2, 45, -46, 4, 46, -46, 14, 5, -18, 12, -12, 18, 29, -26, -44, 1, 4, -2,
            83, -82, 15, -8, 11, -4, -4, 8, 72, -85, 14, 6, 0, -9, 80, -66, -11, 3, -2, 5, 8, -14, 16, 2, 69, -68, -16,
            18, -8, -5, 22, -17, 0, 22, -22, 14, 6, 0, -9, 17, -3, -11, 2, 9, -2, 3, -11, 3, 64, -62, -1, 0, -4, 20, 53,
            -50, -1, -16, 12, -5, 2, 65, -58, -4, -5, 16, -12, 0, 0, 12, -10, 12, 9, -10, 63, -52, -8, 4, 7, -7};

    /**
     * Taken from the AdResponse in processAdReport, or from a tracker URL's query parameter in
     * trackVastVideo; cleared in trackAdClosed.
     */
    private String adUnitId;

    /**
     * Copy of the last displayed event without its timestamp; the base for click and
     * video-completion events until trackAdClosed sets it to null.
     */
    private JSONObject eventData;

    /**
     * Built by impressionJson in processAdReport, or holds the impression tracker URL array in
     * trackVastVideo; trackAdDisplayed merges it with the display event.
     */
    private JSONObject impressionData;

    /**
     * Result of advertiserJson on an impression URL and a click URL; merged into click, completion
     * and close events whenever it is non-null.
     */
    private JSONObject impressionExtras;

    /**
     * Passed to addAdEventData with every posted event; replaced on each processAdReport or
     * trackVastVideo call and not cleared on close.
     */
    private JSONObject videoData;

    /**
     * Click-through URL from the VAST config, added to clicks that arrive through the broadcast
     * receiver.
     */
    private String clickUrl;

    /**
     * Kept so trackAdClosed can unregister the receiver against the same context it was registered
     * with.
     */
    private Activity activity;

    private BroadcastReceiver clickReceiver;

    final void trackAdDisplayed(JSONObject event, Activity activity) {
        // Drops extras left over from a previous ad before the activity check, so a rejected
        // activity still leaves no stale extras.
        impressionExtras = null;

        // Activities the subclass does not recognise as ad screens post nothing and leave
        // eventData unchanged.
        if (!isAdActivity(activity)) {
            return;
        }

        String eventName;

        if (impressionExtras != null) {
            IntegrationUtils.copyJSONEntries(impressionExtras, event);
            impressionExtras.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);
        }

        eventData = IntegrationUtils.copyJSONObject(event);
        // The snapshot loses its timestamp so the click and completion events built from it later
        // do not carry the display time.
        eventData.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);

        IntegrationUtils.copyJSONEntries(event, impressionData);

        eventName = LocalEventConsts.EVENT_AD_DISPLAYED;
        // addAdEventData attaches the ad type, ad unit id and video data; the same enrichment is
        // used for every event this class posts.
        LocalEventManager.post(eventName, addAdEventData(event, getAdType(), adUnitId, videoData));

        if (impressionExtras != null) {
            eventName = LocalEventConsts.EVENT_IMP_EXTRA;
            LocalEventManager.post(eventName, addAdEventData(IntegrationUtils.copyJSONObject(impressionExtras), getAdType(), adUnitId, videoData));
        }
    }

    final void registerClickReceiver(Activity activity) {
        // Stored before registering because trackAdClosed needs the same context to unregister.
        this.activity = activity;

        IntentFilter intentFilter = new IntentFilter();
        // The receiver reacts to one action only, on the process-local broadcast bus rather than
        // system-wide.
        intentFilter.addAction(decodeString((byte) -STRING_TABLE[247], (byte) STRING_TABLE[42], (short) 544));

        clickReceiver = new BroadcastReceiver() {
            // Encoded string table read by decodeLogString
            private final byte[] stringTable = {13, -112, 14, -54, -44, 1, 4, -2, 83, -82, 15, -14, 1, 12, -4, 8, 72, -66,
                    -8, 4, 7, -7, 76, -84, 4, 7, 51, 27, 5, 1, 3, 2, 12, 34, -44, -33, 32, -36, 20, 26, -36, -5, 16,
                    -12, 0, 0, 12, -10, 12, 9, -10, 33, -28, -9, 0, 16, -8, 10, -12, 49, -30, -17, 15};

            @Override
            public final void onReceive(Context context, Intent intent) {
                // Each click starts from a fresh copy of the display snapshot, so adding the click
                // URL does not alter eventData for later clicks or completions.
                JSONObject clickEvent = IntegrationUtils.copyJSONObject(eventData);

                try {
                    clickEvent.put(LocalEventConsts.EVENT_KEY_CLICK_URL, clickUrl);
                } catch (JSONException e) {
                    // A failed put is only logged; the click is still tracked below, just without
                    // the click URL.
                    LogUtils.LogError(decodeLogString((short) 23, stringTable[44], stringTable[44]).intern(), decodeLogString((byte) -stringTable[5], stringTable[5], stringTable[5]).intern() + e.getLocalizedMessage());
                }

                trackAdClicked(clickEvent);
            }

            // Each character is derived from the previous one and the next table entry
            private String decodeLogString(short offset, int seed, int lengthOffset) {
                byte[] table = stringTable;
                // Length shrinks by 11 per unit of lengthOffset: lengthOffset 2 gives 36 - 22 = 14
                // characters.
                int length = 36 - lengthOffset * 11;
                int index = offset + 4;
                byte[] chars = new byte[length];
                int last = length - 1;
                // Initial byte is 83 minus 14 per unit of seed, so seed 1 starts at 69.
                int value = 83 - seed * 14;
                int position = 0;
                while (true) {
                    // Byte i + 1 is byte i minus stringTable[offset + 5 + i] plus 1; for example
                    // 69 followed by an entry of 3 gives 67.
                    chars[position] = (byte) value;
                    index++;
                    int next = position + 1;
                    if (position == last) {
                        // The hibyte form of the String constructor maps each byte to one char in
                        // the 0 to 255 range.
                        return new String(chars, 0);
                    }
                    value = value - table[index] + 1;
                    position = next;
                }
            }
        };

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app reach the
        // receiver.
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(clickReceiver, intentFilter);
    }

    final void handleWebViewClick(JSONObject event, WebView webView, WebViewClientWrapper wrapper) {
        // Only clicks the web view itself reports as user clicks are tracked; a failed check
        // counts as no click.
        if (!wasWebViewClicked(webView, wrapper)) {
            return;
        }

        // optString yields an empty string for a missing key, so events without a URL skip the
        // prefix test and are still tracked.
        String url = event.optString(LocalEventConsts.EVENT_KEY_CLICK_URL);

        if (!TextUtils.isEmpty(url)) {
            // A URL starting with any of these four prefixes returns without posting a click.
            if (url.startsWith(decodeString((byte) STRING_TABLE[251], (byte) STRING_TABLE[84], (short) 153)) ||
                    url.startsWith(decodeString((byte) STRING_TABLE[251], (byte) STRING_TABLE[64], (short) (STRING_TABLE[64] | 0xdd))) ||
                    url.startsWith(decodeString((byte) STRING_TABLE[251], (byte) STRING_TABLE[11], (short) 122)) ||
                    url.startsWith(decodeString((byte) STRING_TABLE[251], (byte) STRING_TABLE[323], (short) STRING_TABLE[117]))) {
                return;
            }
        }

        trackAdClicked(event);
    }

    /**
     * Shared by both click paths; merges the impression extras, when present, before posting the
     * click.
     */
    private void trackAdClicked(JSONObject clickEvent) {
        if (impressionExtras != null) {
            IntegrationUtils.copyJSONEntries(clickEvent, impressionExtras);
        }

        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, addAdEventData(clickEvent, getAdType(), adUnitId, videoData));
    }

    /**
     * Web views whose class name lacks the marker string are treated as BaseHtmlWebView and asked
     * directly. Matching ones are MRAID views, whose click state is read from the MraidBridge held
     * by the wrapped client.
     */
    private static boolean wasWebViewClicked(WebView webview, WebViewClientWrapper webviewClientWrapper) {
        try {
            if (!webview.getClass().getName().contains(decodeString((byte) STRING_TABLE[38], (byte) STRING_TABLE[246], (short) 274))) {
                return ((BaseHtmlWebView) webview).wasClicked();
            }

            WebViewClient client = webviewClientWrapper.getWrappedWebViewClient();
            // Reflection takes the first MraidBridge-typed field of the wrapped client and reads
            // its value from that client.
            MraidBridge bridge = (MraidBridge) IntegrationUtils.getFirstFieldOfType(client, MraidBridge.class).get(client);
            return TBMraidBridge.isClicked(bridge);
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString((byte) STRING_TABLE[4], (byte) STRING_TABLE[8], (short) (STRING_TABLE[8] | 0xc0)), decodeString((byte) STRING_TABLE[13], (byte) STRING_TABLE[4], (short) 363) + e.getLocalizedMessage(), decodeString((byte) STRING_TABLE[38], (byte) STRING_TABLE[246], (short) 476), e);
            return false;
        }
    }

    final void trackVideoCompleted() {
        try {
            // Copies the display snapshot so the merge below leaves eventData untouched for later
            // events.
            JSONObject eventData = IntegrationUtils.copyJSONObject(MopubAdTracker.this.eventData);

            if (impressionExtras != null) {
                IntegrationUtils.copyJSONEntries(eventData, impressionExtras);
            }

            LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_COMPLETED, addAdEventData(eventData, getAdType(), adUnitId, videoData));
        } catch (Exception ex) {
            IntegrationUtils.sendErrorForIntegration(decodeString((byte) STRING_TABLE[4], (byte) STRING_TABLE[8], (short) (STRING_TABLE[8] | 0xc0)), decodeString((byte) STRING_TABLE[13], (byte) STRING_TABLE[42], (short) (70 | 0x1a8)), decodeString((byte) STRING_TABLE[38], (byte) STRING_TABLE[246], (short) 476), ex);
        }
    }

    void trackAdClosed(JSONObject closeEvent, Activity closeActivity) {
        // When isAdClosing returns true, nothing is posted and all per-ad state is kept.
        if (isAdClosing(closeActivity)) {
            return;
        }

        if (impressionExtras != null) {
            IntegrationUtils.copyJSONEntries(closeEvent, impressionExtras);
        }

        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, addAdEventData(closeEvent, getAdType(), adUnitId, videoData));

        // Only these three fields are reset; videoData, impressionData and impressionExtras stay
        // until the next ad replaces them.
        adUnitId = null;
        clickUrl = null;
        eventData = null;

        // Unregistering only when a receiver exists lets closes without a prior
        // registerClickReceiver pass.
        if (clickReceiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(clickReceiver);
            activity = null;
            clickReceiver = null;
        }
    }

    final void handleMraidActivity(MraidActivity mraidActivity) {
        try {
            // The controller is read from the first MraidController-typed field of the activity's
            // own class.
            Field controllerField = IntegrationUtils.getFirstFieldOfType(mraidActivity.getClass(), MraidController.class, false);
            controllerField.setAccessible(true);
            MraidController mraidController = (MraidController) controllerField.get(mraidActivity);

            Field adReportField = IntegrationUtils.getFirstFieldOfType(MraidController.class, AdReport.class);
            adReportField.setAccessible(true);

            // Exceptions thrown by processAdReport are caught and reported by the handler below.
            processAdReport((AdReport) adReportField.get(mraidController));
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString((byte) STRING_TABLE[4], (byte) STRING_TABLE[8], (short) (STRING_TABLE[8] | 0xc0)), decodeString((byte) STRING_TABLE[13], (byte) STRING_TABLE[274], (short) 286) + e.getLocalizedMessage(), decodeString((byte) STRING_TABLE[38], (byte) STRING_TABLE[246], (short) 476), e);
        }
    }

    final void trackVastVideo(MraidVideoPlayerActivity mraidVideoPlayerActivity, VastVideoConfig vastVideoConfig) {
        try {
            // Replaced on each call, so values from an earlier ad do not leak into this one.
            videoData = new JSONObject();
            videoData.put(decodeString((byte) STRING_TABLE[251], (byte) STRING_TABLE[489], (short) 437), mraidVideoPlayerActivity.getIntent().getExtras().getString(decodeString((byte) STRING_TABLE[246], (byte) STRING_TABLE[238], (short) 174)));

            // Without a VAST config only two intent extras are recorded; impressionData, adUnitId
            // and clickUrl keep their earlier values.
            if (vastVideoConfig == null) {
                videoData.put(decodeString((byte) STRING_TABLE[251], (byte) -STRING_TABLE[27], (short) 165), mraidVideoPlayerActivity.getIntent().getExtras().getString(decodeString((byte) STRING_TABLE[246], (byte) STRING_TABLE[486], (short) 194)));
                return;
            }

            impressionData = new JSONObject();
            JSONArray trackers = new JSONArray();

            for (final VastTracker tracker : vastVideoConfig.getImpressionTrackers()) {
                String trackerUrl = null;

                try {
                    // The tracker URL is read from the first String field of VastTracker; a
                    // failure is reported and leaves trackerUrl null, so only that tracker is
                    // skipped.
                    trackerUrl = (String) IntegrationUtils.getFirstFieldOfType(VastTracker.class, String.class).get(tracker);
                } catch (Exception e) {
                    IntegrationUtils.sendErrorForIntegration(decodeString((byte) STRING_TABLE[4], (byte) STRING_TABLE[8], (short) (STRING_TABLE[8] | 0xc0)), decodeString((byte) STRING_TABLE[13], (byte) STRING_TABLE[8], (short) (STRING_TABLE[8] | 0x180)) + e.getLocalizedMessage(), decodeString((byte) STRING_TABLE[38], (byte) STRING_TABLE[246], (short) 476), e);
                }

                if (trackerUrl != null) {
                    // Only trackers seen while adUnitId is still null are parsed; once a URL
                    // supplies the query parameter, later trackers skip this block.
                    if (adUnitId == null) {
                        Uri uri = Uri.parse(trackerUrl);
                        String adUnitId = uri.getQueryParameter(decodeString((byte) -STRING_TABLE[177], (byte) STRING_TABLE[486], (short) 202));

                        if (adUnitId != null) {
                            this.adUnitId = adUnitId;
                        }

                        videoData.put(decodeString((byte) STRING_TABLE[251], (byte) STRING_TABLE[486], (short) 278), uri.getQueryParameter(decodeString((byte) -STRING_TABLE[177], (byte) -STRING_TABLE[1], (short) 92)));
                    }

                    // Every readable tracker URL is collected, whatever its prefix.
                    trackers.put(trackerUrl);

                    // When several trackers match these prefixes, the last one decides
                    // impressionExtras.
                    if (trackerUrl.startsWith(decodeString((byte) STRING_TABLE[284], (byte) STRING_TABLE[220], (short) (STRING_TABLE[220] | 0x45))) || trackerUrl.startsWith(decodeString((byte) STRING_TABLE[284], (byte) STRING_TABLE[238], (short) 456))) {
                        impressionExtras = advertiserJson(trackerUrl, vastVideoConfig.getClickThroughUrl());
                    }
                }
            }

            videoData.put(decodeString((byte) STRING_TABLE[251], (byte) (STRING_TABLE[251] - 1), (short) 480), vastVideoConfig.getDspCreativeId());
            videoData.put(decodeString((byte) STRING_TABLE[251], (byte) -STRING_TABLE[27], (short) 165), vastVideoConfig.getNetworkMediaFileUrl());
            impressionData.put(decodeString((byte) STRING_TABLE[251], (byte) STRING_TABLE[486], (short) 245), trackers);
            clickUrl = vastVideoConfig.getClickThroughUrl();
        } catch (Exception ex) {
            IntegrationUtils.sendErrorForIntegration(decodeString((byte) STRING_TABLE[4], (byte) STRING_TABLE[8], (short) (STRING_TABLE[8] | 0xc0)), decodeString((byte) STRING_TABLE[13], (byte) STRING_TABLE[13], (short) STRING_TABLE[11]) + ex.getLocalizedMessage(), decodeString((byte) STRING_TABLE[38], (byte) STRING_TABLE[246], (short) 476), ex);
        }
    }

    /**
     * Checks the first extras key, then the second; a value of any type other than VastVideoConfig
     * yields null.
     */
    static VastVideoConfig getVastVideoConfig(Activity mraidVideoPlayerActivity) {
        Serializable mopubVideoConfig = mraidVideoPlayerActivity.getIntent().getExtras().getSerializable(decodeString((byte) STRING_TABLE[246], (byte) (STRING_TABLE[137] - 1), (short) 528));

        if (mopubVideoConfig == null) {
            mopubVideoConfig = mraidVideoPlayerActivity.getIntent().getExtras().getSerializable(decodeString((byte) STRING_TABLE[84], (byte) -STRING_TABLE[247], (short) STRING_TABLE[47]));
        }

        if (mopubVideoConfig != null) {
            if (!(mopubVideoConfig instanceof VastVideoConfig)) {
                return null;
            }

            return (VastVideoConfig) mopubVideoConfig;
        }

        return null;
    }

    /**
     * Unlike its callers, this method lets reflection and parsing errors propagate, leaving fields
     * set before the failure in place.
     */
    final void processAdReport(AdReport adReport) throws Exception {
        Field responseField = IntegrationUtils.getFirstFieldOfType(adReport, AdResponse.class);
        responseField.setAccessible(true);
        AdResponse adResponse = (AdResponse) responseField.get(adReport);

        adUnitId = adResponse.getAdUnitId();
        videoData = responseJson(adResponse);
        impressionData = impressionJson(adResponse);

        String adHtmlUrl = extractHtmlUrl(adResponse.getStringBody());
        // A URL found in the HTML body takes priority; decodeRedirectUrl runs on the impression
        // tracking URL only when the body has none.
        String impressionTrackingUrl = adHtmlUrl == null ? decodeRedirectUrl(adResponse.getImpressionTrackingUrl()) : adHtmlUrl;
        String clickTrackingUrl = adResponse.getClickTrackingUrl();

        impressionExtras = advertiserJson(impressionTrackingUrl, clickTrackingUrl);
    }

    /**
     * Returns null when the body lacks the marker or the surrounding window does not match the
     * pattern.
     */
    private static String extractHtmlUrl(String stringBody) {
        String htmlUrl = decodeString((byte) STRING_TABLE[251], (byte) STRING_TABLE[84], (short) 444);

        if (!stringBody.contains(htmlUrl)) {
            return null;
        }

        int urlStart = stringBody.indexOf(htmlUrl);

        // The window runs from 10 characters before the marker to 1000 after, clamped to the body:
        // a marker at index 5 in a 300-character body gives substring(0, 300).
        String substring = stringBody.substring(Math.max(0, urlStart - 10), Math.min(stringBody.length(), urlStart + 1000));

        Matcher matcher = Pattern.compile(decodeString((byte) STRING_TABLE[188], (byte) STRING_TABLE[8], (short) 328)).matcher(substring);
        // matches() needs the pattern to cover the whole window, not just part of it; group 1 is
        // the returned URL.
        return !matcher.matches() ? null : matcher.group(1);
    }

    // Each character is derived from the previous one and the next table entry
    private static String decodeString(short seed, int lengthOffset, short tableOffset) {
        // For example, lengthOffset 50 yields a 4-character string.
        int length = 54 - lengthOffset;
        byte[] table = STRING_TABLE;
        byte[] chars = new byte[length];
        int last = length - 1;
        int value = seed + 69;
        // The first table entry used is STRING_TABLE[tableOffset + 5], because index is
        // incremented before any read.
        int index = tableOffset + 4;
        int position = 0;
        while (true) {
            index++;
            chars[position] = (byte) value;
            if (position == last) {
                return new String(chars, 0).intern();
            }
            byte delta = table[index];
            position++;
            // Byte i + 1 is byte i minus the next entry plus 1: a seed of 10 starts at 79, and an
            // entry of 3 makes the next byte 77.
            value = value - delta + 1;
        }
    }

    /**
     * Passed to addAdEventData for every event this class posts.
     */
    abstract Advertising.AdType getAdType();

    /**
     * Gates trackAdDisplayed: only activities for which this returns true produce a display event.
     */
    abstract boolean isAdActivity(Activity activity);

    /**
     * Returning true makes trackAdClosed skip both the close event and the cleanup.
     */
    abstract boolean isAdClosing(Activity activity);
}
