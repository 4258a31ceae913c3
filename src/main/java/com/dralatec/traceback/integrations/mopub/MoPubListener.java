/*
 * Connects Traceback to the MoPub SDK. It reports the integration's name, version and supported
 * SDK range, reads the installed SDK version by reflection, and builds the JSON payloads that ad
 * events carry. initialize creates the per-format adapters only when their class checks pass, so
 * anything using them later must handle null. The static helpers each build a fresh JSONObject
 * from a tracking URL, an AdResponse or a click URL, while addAdEventData fills a caller's event
 * object in place with the shared integration fields. Keys not taken from LocalEventConsts, as
 * well as log tags and message texts, come from decodeString reading the static byte table.
 */
package com.dralatec.traceback.integrations.mopub;

import android.content.Context;

import com.mopub.common.MoPub;
import com.mopub.network.AdResponse;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.TracebackListener;
import com.dralatec.traceback.adevents.EventUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class MoPubListener implements TracebackListener {
    /**
     * Shared by every decodeString call. Each string is stored as a run of signed deltas, so a
     * string is selected by its start index and its length within this one array.
     */
    private static final byte[] encodedStrings = new byte[]{86, 55, -59, -97, -3, -6, -28, 34, -13, 1, 3, 15, 45, 0, -3, 3, -82, 67, 15, -13,
            -4, 19, -11, 5, -7, -71, 73, 4, 3, 2, -13, 14, 0, -10, 6, -1, -78, 73, 5, -8, 9, -79, 70, 12, -3, -2, -77,
            33, 35, -18, 19, 14, -3, -1, -1, 5, -14, -43, -26, 45, 0, -3, 3, -82, 65, 3, 0, 5, 5, -7, -71, 80, -15, 2,
            8, -10, 6, -2, -69, 78, -13, 12, -8, -69, 84, -5, -79, 74, 9, -4, -1, -52, -26, 45, 0, -3, 3, -82, 67, 15,
            -13, -4, 19, -11, 5, -7, -71, 69, 17, -17, 9, 6, -84, 74, 9, -4, -1, -52, -26, 13, -13, 3, 8, -25, 4, 9, -1,
            3, -15, 25, -5, 11, -4, 3, -3, 3, 3, -5, 5, 11, -2, -12, 8, 5, -6, 3, 5, -8, 3, 45, 0, -3, 3, -82, 67, 15,
            -13, -4, 19, -11, 5, -7, -71, 83, -14, 15, 1, -5, -80, 80, -15, 17, -17, 12, 6, -57, -26, 3, -39, 36, 3,
            -27, 29, -6, -1, -14, -25, 11, -15, 7, 20, -9, -17, 13, 1, -10, 6, -1, 3, -35, 34, 17, -11, 13, -13, 11, 5,
            -43, 19, 12, -8, 3, -34, 23, 15, 3, -8, 3, -7, -6, 9, -9, 2, 19, -23, 2, 17, -51, 34, 17, -11, 13, -13, 11,
            5, -37, 37, -9, -11, -2, -14, -14, 14, -3, -12, 19, -4, 18, -52, 41, -3, -4, 9, 6, 3, -47, 35, -16, 37, -9,
            -11, -4, 0, -2, -1, -11, -33, 45, 34, -31, 37, -19, -33, 35, -24, 29, 10, 1, -15, 9, -9, 13, 45, 0, -3, 3,
            -82, 71, -2, 15, 0, -11, 5, -7, -71, 67, -2, 12, 3, -15, 8, -2, 7, -78, 73, 5, -8, 9, -79, 70, 12, -3, -2,
            -77, 33, 35, -18, 19, 14, -3, -1, -1, 5, -14, -43, -26, 5, 6, -15, 2, 11, -17, 19, -11, 6, -1, -35, 26, 20,
            3, -44, 47, -3, -45, 47, -13, -4, 19, -11, 13, -17, -28, 27, 2, 1, 5, -19};
    private static int keyOffset = 51;
    private static int callCounter = 0;
    private static int opIndex = 1;
    /**
     * These fields are initialized after encodedStrings in textual order, so decodeString finds
     * the table already built; placed above it they would read a null table. TracebackMoPub copies
     * them, and because it extends this class, these initializers run before the copies.
     */
    public static String INTEGRATION_VERSION = decodeString((byte) encodedStrings[247], 221, (byte) -encodedStrings[57]);
    public static String SDK_MIN_SUPPORTED_VERSION = decodeString((byte) encodedStrings[190], 134, (byte) -encodedStrings[57]);
    public static String SDK_MAX_SUPPORTED_VERSION = decodeString((byte) encodedStrings[190], 209, (byte) (encodedStrings[249] + 1));
    private DeferredNativeAdIntegration nativeAdIntegration;
    private AdIntegrationChecker adIntegrationChecker;
    private MoPubActivityIntegration activityIntegration;
    private InterstitialAdapter interstitialAdapter;
    private MoPubBrowserIntegration browserIntegration;
    private MoPubBannerIntegration bannerIntegration;
    HashMap pendingEvents = new HashMap();

    MoPubListener() {
    }

    @Override
    public void initialize(Context context) {
        // Only browserIntegration is always created. The other adapters stay null unless their class
        // check passes, so code using them has to check for null.
        ClassLookup lookup = ClassLookup.create();
        this.browserIntegration = new MoPubBrowserIntegration();
        if (lookup.checkInterstitialClass()) {
            this.activityIntegration = new MoPubActivityIntegration();
        }
        if (lookup.checkRewardedVideoClass()) {
            this.interstitialAdapter = new InterstitialAdapter();
        }
        if (lookup.checkHtmlBannerClass()) {
            this.bannerIntegration = new MoPubBannerIntegration();
        }
        if (lookup.checkNativeAdClass()) {
            // nativeAdIntegration and adIntegrationChecker are created together under the same check,
            // so they are either both set or both null.
            this.nativeAdIntegration = new DeferredNativeAdIntegration();
            this.adIntegrationChecker = new AdIntegrationChecker();
        }
    }

    @Override
    public String getListenerName() {
        // Uses the same arguments as the EVENT_KEY_INTEGRATION value in addAdEventData, so the
        // listener name and the integration field of every event are the same string.
        return decodeString((byte) -encodedStrings[46], (short) encodedStrings[13], (byte) -encodedStrings[57]);
    }

    @Override
    public String getListenerVersion() {
        // The subclass constant is a copy of MoPubListener.INTEGRATION_VERSION taken at class
        // initialization, so both hold the same value.
        return TracebackMoPub.INTEGRATION_VERSION;
    }

    @Override
    public String getSdkVersion() {
        String sdkVersion;
        try {
            // The field is static, so get(null) reads it without an instance. Any exception here,
            // such as a missing field or a non-String value failing the cast, falls through to the
            // positional lookup below.
            Field sdkVersionField = MoPub.class.getDeclaredField(decodeString((byte) keyOffset, 165, (byte) encodedStrings[236]));
            sdkVersion = (String) sdkVersionField.get(null);
        } catch (Exception e) {
            try {
                // Fallback: takes the first public static final String field of MoPub (index 0),
                // whatever its name.
                Field sdkVersionField = IntegrationUtils.getFirstFieldOfType(MoPub.class, String.class, Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL, 0);
                sdkVersion = (String) sdkVersionField.get(null);
            } catch (IllegalAccessException exception) {
                // Only IllegalAccessException is caught here; any other exception from the
                // fallback propagates to the caller.
                sdkVersion = null;
            }
        }
        return sdkVersion;
    }

    @Override
    public String getMinSdkVersion() {
        return TracebackMoPub.SDK_MIN_SUPPORTED_VERSION;
    }

    @Override
    public String getMaxSdkVersion() {
        return TracebackMoPub.SDK_MAX_SUPPORTED_VERSION;
    }

    @Override
    public void shutdown() {
    }

    /**
     * Builds a new object with four entries: the two arguments, a boolean true and an empty
     * string. If a put fails, the error is logged and the partly filled object is still returned.
     * A null argument removes that key, as org.json's put does with null values.
     */
    static JSONObject newEventJson(String adTrackingUrl, String adUnitId) {
        JSONObject json = new JSONObject();
        try {
            json.put(decodeString((byte) encodedStrings[64], 155, (byte) encodedStrings[7]), adTrackingUrl);
            json.put(decodeString((byte) encodedStrings[26], (short) encodedStrings[352], (byte) encodedStrings[7]), adUnitId);
            json.put(decodeString((byte) (encodedStrings[0] - 1), 114, (short) 32), true);
            byte b5 = (byte) (encodedStrings[0] - 1);
            json.put(decodeString(b5, (short) (b5 | 0x108), (byte) -encodedStrings[178]), "");
        } catch (JSONException exception) {
            // The log tag and the message around the exception text are decoded on each failure,
            // not cached.
            String tag = decodeString((byte) keyOffset, 92, (byte) encodedStrings[337]);
            StringBuilder message = new StringBuilder();
            int i5 = keyOffset << 2;
            message.append(decodeString((byte) encodedStrings[236], (short) i5, (byte) encodedStrings[21]));
            message.append(String.valueOf(exception));
            byte b6 = (byte) encodedStrings[13];
            message.append(decodeString(b6, (short) (b6 | 0xea), (byte) encodedStrings[12]));
            message.append(exception.getLocalizedMessage());
            LogUtils.LogError(tag, message.toString());
        }
        return json;
    }

    static JSONObject newEventJsonWithFlag(String adTrackingUrl, String adUnitId) {
        // Starts from newEventJson's result and adds one more key set to true. The logging on
        // failure is the same as in newEventJson.
        JSONObject json = newEventJson(adTrackingUrl, adUnitId);
        try {
            json.put(decodeString((byte) encodedStrings[107], 130, (byte) -encodedStrings[269]), true);
        } catch (JSONException exception) {
            String tag = decodeString((byte) keyOffset, 92, (byte) encodedStrings[337]);
            StringBuilder message = new StringBuilder();
            int i5 = keyOffset << 2;
            message.append(decodeString((byte) encodedStrings[236], (short) i5, (byte) encodedStrings[21]));
            message.append(String.valueOf(exception));
            byte b6 = (byte) encodedStrings[13];
            message.append(decodeString(b6, (short) (b6 | 0xea), (byte) encodedStrings[12]));
            message.append(exception.getLocalizedMessage());
            LogUtils.LogError(tag, message.toString());
        }
        return json;
    }

    /**
     * Mutates and returns the same eventData object, so the caller's instance gains every entry.
     * eventData must be non-null, because has() is called on it unconditionally.
     */
    final JSONObject addAdEventData(JSONObject eventData, Advertising.AdType type, String id, JSONObject extraData) {
        if (extraData != null) {
            int i7 = callCounter + 105;
            opIndex = i7 % 128;
            // Merges extraData first, so a click URL that arrives only in extraData still triggers
            // the ad package step below.
            IntegrationUtils.copyJSONEntries(eventData, extraData);
        }
        if (eventData.has(LocalEventConsts.EVENT_KEY_CLICK_URL)) {
            int i8 = callCounter + 95;
            opIndex = i8 % 128;
            try {
                // The package name is derived from the click URL already in eventData, so it is
                // recomputed on every call whenever that key is present.
                eventData.put(LocalEventConsts.EVENT_KEY_AD_PACKAGE, EventUtils.extractPackageName(eventData.optString(LocalEventConsts.EVENT_KEY_CLICK_URL)));
                int callIndex = callCounter + 9;
                opIndex = callIndex % 128;
            } catch (JSONException exception) {
                String tag = decodeString((byte) keyOffset, 92, (byte) encodedStrings[337]);
                StringBuilder message = new StringBuilder();
                message.append(decodeString((byte) encodedStrings[236], 294, (byte) encodedStrings[119]));
                message.append(exception.getLocalizedMessage());
                LogUtils.LogError(tag, message.toString());
            }
        }
        try {
            eventData.put(decodeString((byte) encodedStrings[64], 226, (byte) (encodedStrings[249] + 1)), id);
            Integer adType;
            // A null type leaves adType null, and org.json's put with a null value removes
            // EVENT_KEY_AD_TYPE rather than storing null.
            if (type != null) {
                int i8 = opIndex + 45;
                callCounter = i8 % 128;
                adType = type.getValue();
            } else {
                adType = null;
                int i8 = callCounter + 99;
                opIndex = i8 % 128;
            }
            eventData.put(LocalEventConsts.EVENT_KEY_AD_TYPE, adType);
            eventData.put(LocalEventConsts.EVENT_KEY_INTEGRATION, decodeString((byte) -encodedStrings[46], (short) encodedStrings[13], (byte) -encodedStrings[57]));
            eventData.put(LocalEventConsts.EVENT_KEY_IV, TracebackMoPub.INTEGRATION_VERSION);
            // Calls getSdkVersion, which performs the reflective lookup on every event. If it
            // returns null, the SIV key is removed.
            eventData.put(LocalEventConsts.EVENT_KEY_SIV, getSdkVersion());
            int i9 = callCounter + 49;
            opIndex = i9 % 128;
        } catch (JSONException exception) {
            String tag = decodeString((byte) keyOffset, 92, (byte) encodedStrings[337]);
            StringBuilder message = new StringBuilder();
            message.append(decodeString((byte) encodedStrings[236], 260, (byte) (encodedStrings[190] + 1)));
            message.append(exception.getLocalizedMessage());
            LogUtils.LogError(tag, message.toString());
        }
        return eventData;
    }

    static JSONObject impressionJson(AdResponse response) {
        JSONObject json = new JSONObject();
        try {
            // Holds a single entry. If the impression tracking URL is null, the returned object is
            // empty.
            json.put(decodeString((byte) -encodedStrings[46], 176, (byte) (encodedStrings[249] - 1)), response.getImpressionTrackingUrl());
        } catch (JSONException exception) {
            String tag = decodeString((byte) keyOffset, 92, (byte) encodedStrings[337]);
            StringBuilder message = new StringBuilder();
            message.append(decodeString((byte) encodedStrings[236], 341, (byte) encodedStrings[13]));
            message.append(exception.getLocalizedMessage());
            LogUtils.LogError(tag, message.toString());
            return json;
        }
        int i5 = callCounter + 53;
        opIndex = i5 % 128;
        return json;
    }

    static JSONObject responseJson(AdResponse response) {
        JSONObject json = new JSONObject();
        try {
            // Each of the three response values that is null drops its key, so the result can have
            // anywhere from zero to three entries.
            json.put(decodeString((byte) -encodedStrings[46], 142, (byte) -encodedStrings[178]), response.getNetworkType());
            json.put(decodeString((byte) -encodedStrings[46], (short) encodedStrings[31], (byte) encodedStrings[47]), response.getDspCreativeId());
            json.put(decodeString((byte) -encodedStrings[46], 99, (byte) (encodedStrings[249] - 1)), response.getAdType());
        } catch (JSONException exception) {
            String tag = decodeString((byte) keyOffset, 92, (byte) encodedStrings[337]);
            StringBuilder message = new StringBuilder();
            message.append(decodeString((byte) encodedStrings[236], (short) encodedStrings[287], (byte) encodedStrings[10]));
            message.append(exception.getLocalizedMessage());
            LogUtils.LogError(tag, message.toString());
            return json;
        }
        int i7 = callCounter + 99;
        opIndex = i7 % 128;
        return json;
    }

    static String decodeRedirectUrl(String redirectUrl) {
        String aux;
        try {
            // Returns null when the marker string is absent. A null redirectUrl throws inside the
            // try and also yields null.
            boolean contains = redirectUrl.contains(decodeString((byte) -encodedStrings[46], 232, (byte) encodedStrings[249]));
            if (!contains) {
                int i6 = opIndex + 47;
                callCounter = i6 % 128;
                return null;
            }
            String s = decodeString((byte) -encodedStrings[46], 232, (byte) encodedStrings[249]);
            // Skips 8 characters counted from the marker's start. For example, a marker found at
            // position 10 makes the value begin at position 18.
            aux = redirectUrl.substring(redirectUrl.indexOf(s) + 8);
            byte b5 = (byte) encodedStrings[34];
            String s2 = decodeString(b5, (short) (128 | b5), (byte) encodedStrings[341]);
            // Cuts the value at the first occurrence of the second decoded string, if present;
            // otherwise the value runs to the end of the URL.
            if (aux.contains(s2)) {
                int i7 = callCounter + 43;
                opIndex = i7 % 128;
                byte b6 = (byte) encodedStrings[34];
                String s3 = decodeString(b6, (short) (128 | b6), (byte) encodedStrings[341]);
                aux = aux.substring(0, aux.indexOf(s3));
                int i8 = opIndex + 95;
                callCounter = i8 % 128;
            }
            byte b7 = (byte) (keyOffset + 2);
            String s4 = decodeString(b7, (short) 169, (byte) -encodedStrings[57]);
            // URL-decodes using a charset name from decodeString. An unsupported charset or a
            // malformed percent escape is caught below and returns null.
            return URLDecoder.decode(aux, s4);
        } catch (Exception e) {
            return null;
        }
    }

    static JSONObject advertiserJson(String clickUrl, String advertiserUrl) {
        JSONObject json = null;
        byte b5 = (byte) encodedStrings[64];
        String s2 = decodeString(b5, (short) (b5 | 152), (byte) -encodedStrings[178]);
        // With no advertiser query parameter in clickUrl, the method returns null rather than an
        // empty object.
        String advertiserId = IntegrationUtils.getQueryParameter(clickUrl, s2);
        if (advertiserId != null) {
            json = new JSONObject();
            try {
                json.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, advertiserId);
                json.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.DOMAIN.getValue());
                json.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, advertiserUrl);
            } catch (JSONException exception) {
            }
        }
        return json;
    }

    /**
     * Decodes a string from the delta-encoded table: each character is the previous one plus the next table entry.
     */
    private static String decodeString(byte seed, int offset, short lengthKey) {
        byte[] table = encodedStrings;
        // The string length is 48 minus lengthKey; for example, lengthKey 40 gives 8 characters.
        // The length must be at least 1, because position 0 is written before the end check.
        int length = 48 - lengthKey;
        byte[] array = new byte[length];
        int last = length - 1;
        // The first character is seed plus 32 and consumes no table entry; each later character
        // adds the next delta to the previous value.
        int value = seed + 32;
        // The index is incremented before each read, so the first delta comes from table[353 -
        // offset]. For example, offset 221 reads deltas starting at index 132.
        int index = 352 - offset;
        int pos = 0;
        while (true) {
            index++;
            array[pos] = (byte) value;
            if (pos == last) {
                // Uses the String(byte[], int hibyte) constructor, so each byte becomes one char
                // with high byte 0. intern() returns the canonical instance, so repeated decodes
                // of the same slice yield the same String object.
                return new String(array, 0).intern();
            }
            pos++;
            byte delta = table[index];
            int i3 = opIndex + 45;
            callCounter = i3 % 128;
            value += delta;
            int i4 = opIndex + 43;
            callCounter = i4 % 128;
        }
    }
}
