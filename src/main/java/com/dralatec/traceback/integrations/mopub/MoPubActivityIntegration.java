/*
 * Links three MoPub activity classes to the shared activity listener and registers display, click
 * and close handlers. Their event names are a `LocalEventConsts` prefix plus two decoded pieces.
 * `isAdActivity` inspects a started activity by its type. For a `MoPubActivity` it reads the
 * `AdReport` through reflection, an `MraidActivity` goes to `handleMraidActivity`, and an
 * `MraidVideoPlayerActivity` is tracked unless its config marks rewarded video. `isAdClosing` is
 * the counterpart that treats such a rewarded player as closing. The static event-name fields stay
 * null until the constructor has run.
 */
package com.dralatec.traceback.integrations.mopub;

import android.app.Activity;
import android.webkit.WebView;

import com.mopub.common.AdReport;
import com.mopub.mobileads.MoPubActivity;
import com.mopub.mobileads.MraidActivity;
import com.mopub.mobileads.MraidVideoPlayerActivity;
import com.mopub.mobileads.VastVideoConfig;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.WebViewClientWrapper;

import java.lang.reflect.Field;

import org.json.JSONObject;

final class MoPubActivityIntegration extends MopubAdTracker {

    /**
     * The names the display and close handlers below are registered under, kept for
     * InterstitialAdapter, which handles the same events. Null until an instance is created.
     */
    static String displayedEventName;
    static String closedEventName;

    MoPubActivityIntegration() {

        // The three registrations share identical `decode` arguments. `MraidActivity` alone goes
        // through `newEventJsonWithFlag` instead of `newEventJson`.
        IntegrationUtils.setupActivityListener(newEventJson(
                MoPubActivity.class.getName(),
                decode((byte)(encodedData[0] - 1), (byte)encodedData[71], (byte)encodedData[40])
        ));

        IntegrationUtils.setupActivityListener(newEventJsonWithFlag(
                MraidActivity.class.getName(),
                decode((byte)(encodedData[0] - 1), (byte)encodedData[71], (byte)encodedData[40])
        ));

        IntegrationUtils.setupActivityListener(newEventJson(
                MraidVideoPlayerActivity.class.getName(),
                decode((byte)(encodedData[0] - 1), (byte)encodedData[71], (byte)encodedData[40])
        ));

        // The name is the display prefix, then a decoded separator piece, then the same decoded
        // piece passed to the listener setup above.
        displayedEventName = LocalEventConsts.EVENT_INTG_AD_DISPLAYED + decode((short) 93, (byte)(encodedData[15] + 1), (byte)(encodedData[15] + 1)) + decode((byte)(encodedData[0] - 1), (byte)encodedData[71], (byte)encodedData[40]);
        LocalEventManager.register(
                displayedEventName
                , new LocalEvent() {
                    @Override
                    public final void onEvent(JSONObject eventJson, Object... params) {
                        // The poster must place an Activity at parameter index 1, or the cast
                        // throws `ClassCastException`.
                        trackAdDisplayed(eventJson, (Activity) getParam(1, params));
                    }
                });

        LocalEventManager.register(
                LocalEventConsts.EVENT_INTG_AD_CLICKED + decode((short) 93, (byte)(encodedData[15] + 1), (byte)(encodedData[15] + 1)) + decode((byte)(encodedData[0] - 1), (byte)encodedData[71], (byte)encodedData[40])
                , new LocalEvent() {
                    @Override
                    public final void onEvent(JSONObject eventJson, Object... params) {
                        // Expects a `WebView` at index 0 and a `WebViewClientWrapper` at index 1.
                        // Unlike the display and close names, this event name is not kept in a
                        // static field.
                        handleWebViewClick(eventJson, (WebView)getParam(0, params), (WebViewClientWrapper)getParam(1, params));
                    }
                });

        closedEventName = LocalEventConsts.EVENT_INTG_AD_CLOSED + decode((short) 93, (byte)(encodedData[15] + 1), (byte)(encodedData[15] + 1)) + decode((byte)(encodedData[0] - 1), (byte)encodedData[71], (byte)encodedData[40]);
        LocalEventManager.register(
                closedEventName
                , new LocalEvent() {
                    @Override
                    public final void onEvent(JSONObject eventJson, Object... params) {
                        trackAdClosed(eventJson, (Activity) getParam(1, params));
                    }
                });

    }

    @Override
    final Advertising.AdType getAdType() {
        return Advertising.AdType.INTERSTITIAL;
    }

    @Override
    final boolean isAdActivity(Activity activity) {
        if (activity instanceof MoPubActivity) {
            MoPubActivity moPubActivity = (MoPubActivity)activity;
            try {
                // The field is searched on the superclass of the runtime class, using `AdReport`'s
                // class name as the prefix argument.
                Field adReportField = IntegrationUtils.getFirstFieldWithPrefix(
                        moPubActivity.getClass().getSuperclass(), AdReport.class.getName());
                // Lets `get()` read the field even if it is not public.
                adReportField.setAccessible(true);
                processAdReport((AdReport) adReportField.get(moPubActivity));

            } catch (Exception e) {
                // A failure at any step is reported with the exception's localized message
                // appended, and the method still returns true below.
                IntegrationUtils.sendErrorForIntegration(
                        decode((byte)(keyIndex & 238), (byte) 31, (byte)encodedData[20]),
                        decode((byte)(encodedData[15] + 1), (byte)(encodedData[15] + 1 | 42), (byte)encodedData[14]) + e.getLocalizedMessage(),
                        decode((short) 89, (byte)encodedData[10], (byte)encodedData[40]),
                        e
                );
            }
        }
        else if (activity instanceof MraidActivity) {
            handleMraidActivity((MraidActivity)activity);
        }
        else if (activity instanceof MraidVideoPlayerActivity) {
            VastVideoConfig config = getVastVideoConfig(activity);

            // A rewarded-video config is the only case that makes this method return false. It
            // returns before `trackVastVideo` and `registerClickReceiver` run, while a null config
            // is still tracked.
            if (config != null && config.isRewardedVideo()) {
                return false;
            }

            trackVastVideo((MraidVideoPlayerActivity)activity, config);
            registerClickReceiver(activity);
        }

        // Every other path returns true, including activities that match none of the three types.
        return true;
    }

    @Override
    final boolean isAdClosing(Activity activity) {
        // Returns true only for an `MraidVideoPlayerActivity` whose config is rewarded video,
        // which is exactly the case `isAdActivity` rejects.
        if (activity instanceof MraidVideoPlayerActivity) {
            VastVideoConfig config = getVastVideoConfig(activity);

            if (config != null && config.isRewardedVideo()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Used only masked inside a `decode` call. For example, 59 & 238 = 42.
     */
    private static int keyIndex = 59;

    private final static byte[] encodedData = new byte[] {
            (byte)0x4A, (byte)0x98, (byte)0x8C, (byte)0x97, (byte)0x33, (byte)0x06, (byte)0x03, (byte)0x09, (byte)0xB4, (byte)0x4D, (byte)0x04,
            (byte)0x15, (byte)0x06, (byte)0xFB, (byte)0x0B, (byte)0xFF, (byte)0xBF, (byte)0x47, (byte)0x09, (byte)0xF4, (byte)0x19, (byte)0x11,
            (byte)0x05, (byte)0x09, (byte)0x08, (byte)0xB2, (byte)0x4C, (byte)0x12, (byte)0x03, (byte)0x04, (byte)0xB9, (byte)0x33, (byte)0x28,
            (byte)0xE7, (byte)0x2B, (byte)0xF3, (byte)0xE5, (byte)0x28, (byte)0x17, (byte)0xFB, (byte)0x13, (byte)0xF9, (byte)0x11, (byte)0x0B,
            (byte)0xC7, (byte)0xEC, (byte)0x02, (byte)0x06, (byte)0x04, (byte)0x05, (byte)0xFB, (byte)0xE5, (byte)0x33,
            (byte)0x28, (byte)0xE7, (byte)0x2B, (byte)0xF3, (byte)0xED, (byte)0x2B, (byte)0x0C, (byte)0xF7, (byte)0x13, (byte)0x07, (byte)0x07,
            (byte)0xFB, (byte)0x11, (byte)0xFB, (byte)0xFE, (byte)0x11, (byte)0xE6, (byte)0x23, (byte)0x10, (byte)0x07, (byte)0xF7, (byte)0x0F,
            (byte)0xFD, (byte)0x13, (byte)0x28, (byte)0xE7, (byte)0x2B, (byte)0xF3, (byte)0xED, (byte)0x2B, (byte)0x0C, (byte)0xF7, (byte)0x13,
            (byte)0x07, (byte)0x07, (byte)0xFB, (byte)0x11, (byte)0xFB, (byte)0xFE, (byte)0x11, (byte)0x28, (byte)0xE7, (byte)0x2B, (byte)0xF3
    };

    // Decodes a string from the encoded table.
    private static String decode(short length, byte mod, byte arrayLength) {
        // The output holds `mod` + 1 bytes. The key starts at 0x3A plus `arrayLength`, and reading
        // begins at index 4 + `length`.
        byte[] charArray = new byte[(byte) mod + 1];
        int charArrayIndex = 0;

        int key = (0x3A + ((byte) arrayLength));
        int dataIndex = 4 + (short)length;

        charArray[charArrayIndex] = (byte) key;
        for (charArrayIndex++; charArrayIndex < charArray.length; charArrayIndex++) {
            // Each byte is the previous key plus the table byte minus 6. Only the low 8 bits reach
            // the array.
            key = key + ((byte)encodedData[dataIndex]) - 0x6;
            charArray[charArrayIndex] = (byte) key;
            dataIndex++;
        }
        return new String(charArray, 0).intern();
    }
}
