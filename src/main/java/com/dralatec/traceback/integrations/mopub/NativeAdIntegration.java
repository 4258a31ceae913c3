/*
 * Wraps the NativeEventListener of a MoPub native ad in an ImpressionClickListener. The wrapper
 * posts ad-displayed and ad-clicked local events and then forwards each callback to the original
 * listener. attachListener is the entry point: it finds the owning NativeAd through a field of the
 * current listener, then installs the wrapper unless one is already there. MoPub internals are
 * reached only through private fields located by type with IntegrationUtils and cached in static
 * Field slots, each filled lazily under a lock. Each helper catches its own exceptions, reports
 * them, and returns null, false or whatever it had built so far.
 */
package com.dralatec.traceback.integrations.mopub;

import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.ImpressionInterface;
import com.mopub.nativeads.NativeAd;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the event listener of native ads to report their impressions and clicks.
 */
class NativeAdIntegration extends MoPubListener {
    /**
     * The cached reflective handles are null until first needed. Each is looked up once and reused
     * for every later ad.
     */
    private static Field adTrackingSetField = null;
    /**
     * This field is looked up on the class of the first listener passed to findNativeAd and is
     * then reused for all later listeners.
     */
    private static Field nativeAdField = null;
    private static Field impressionUrlsField = null;
    /**
     * impressionUrlsField and clickUrlsField are the Set fields of NativeAd at index 0 and index
     * 1. getTrackingUrls decides at run time which of the two holds click URLs.
     */
    private static Field clickUrlsField = null;
    private static Field listenerField = null;

    /**
     * Called from AttachRunnable on the main thread. If findNativeAd returns null, the call to
     * nativeAd.getBaseNativeAd() throws; the catch reports it and nothing is attached. The wrapper
     * goes on the NativeAd's own base ad, not necessarily the baseAd argument.
     */
    final void attachListener(BaseNativeAd baseAd) {
        NativeAd nativeAd = findNativeAd(baseAd);
        try {
            BaseNativeAd.NativeEventListener listener = getNativeEventListener(nativeAd.getBaseNativeAd());

            // wrap the listener only once
            if (!(listener instanceof ImpressionClickListener)) {
                // The original listener becomes the delegate, so MoPub's own callbacks still run
                // after the event is posted.
                nativeAd.getBaseNativeAd().setNativeEventListener(new ImpressionClickListener(listener, nativeAd));
            }
        }
        catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(ERROR_ORIGIN,
                    decodeString((byte) encodedStrings2[224], (byte) encodedStrings2[162], (short) encodedStrings2[17]),
                    decodeString((byte) -encodedStrings2[343], (byte) encodedStrings2[14], (short) 338), e);
        }
    }

    /**
     * Reads the owning NativeAd out of a field of the base ad's listener. If the listener is
     * already a wrapper, its delegate is used, because the wrapper has no NativeAd field and the
     * cached field belongs to the unwrapped listener class.
     */
    static NativeAd findNativeAd(BaseNativeAd base) {
        NativeAd nativeAd = null;
        try {
            // the listener of the base ad references the NativeAd that owns it
            BaseNativeAd.NativeEventListener listener = getNativeEventListener(base);
            if (listener instanceof ImpressionClickListener) {
                listener = ((ImpressionClickListener) listener).getDelegate();
            }

            // The lock makes the lazy lookup happen once even if two ads are attached
            // concurrently.
            synchronized (NativeAdIntegration.class) {
                if (nativeAdField == null) {
                    nativeAdField = IntegrationUtils.getFirstFieldOfType(listener, NativeAd.class);
                    nativeAdField.setAccessible(true);
                }
            }

            nativeAd = (NativeAd) nativeAdField.get(listener);
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(ERROR_ORIGIN,
                    decodeString((byte) encodedStrings2[224], (byte) encodedStrings2[118], (short) 170),
                    decodeString((byte) -encodedStrings2[343], (byte) encodedStrings2[14], (short) 338), e);
        }
        // This is null when any step above threw.
        return nativeAd;
    }

    // if the native ad doesn't have URLs to access (no click or impression), no need to add a listener
    private static boolean hasTrackingUrls(NativeAd nativeAd) {
        boolean hasTrackingUrls = false;
        try {
            // This lookup locks on AdIntegrationChecker.class, not NativeAdIntegration.class, so
            // it does not serialize with the other cached lookups.
            synchronized (AdIntegrationChecker.class) {
                if (adTrackingSetField == null)  {
                    adTrackingSetField = IntegrationUtils.getFirstFieldOfType(BaseNativeAd.class, Set.class);
                    adTrackingSetField.setAccessible(true);
                }
                // Reads the first Set field of the base ad. A null set throws, and that is
                // reported and yields false.
                hasTrackingUrls = ((Set) adTrackingSetField.get(nativeAd.getBaseNativeAd())).size() > 0;
            }
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(ERROR_ORIGIN,
                    decodeString((byte) encodedStrings2[224], (byte) encodedStrings2[118], (short) 194),
                    decodeString((byte) -encodedStrings2[343], (byte) encodedStrings2[14], (short) 338), e);
        }
        return hasTrackingUrls;
    }

    /**
     * Always reads the click URLs, even for impressions. traceData gets every URL as an array,
     * which is empty when there are none. Only matching URLs fill extraData and multiEvent.
     */
    private static void collectTrackingData(NativeAd nativeAd, JSONObject traceData, JSONObject extraData, JSONObject multiEvent) {
        try {
            // Passing true asks for click URLs. A null result leaves the array empty, but
            // traceData still receives the key.
            Set<String> urls = NativeAdIntegration.getTrackingUrls(nativeAd, true);

            JSONArray array = new JSONArray();
            if (urls != null) {
                for (String url : urls) {
                    array.put(url);
                    // Each URL that starts with either prefix contributes advertiser entries and
                    // two query parameters. When several URLs match, later ones overwrite the same
                    // two keys in extraData.
                    if (url.startsWith(decodeString((byte) encodedStrings2[49], (byte) (encodedStrings2[52] - 1), (short) encodedStrings2[72]))
                            || url.startsWith(decodeString((byte) encodedStrings2[49], (byte) encodedStrings2[52], (short) (encodedStrings2[52] | 0x12a)))) {
                        // findTrackerUrl scans the non-click set, so every matching URL is paired
                        // with the same tracker URL, or with null.
                        IntegrationUtils.copyJSONEntries(multiEvent, NativeAdIntegration.advertiserJson(url, findTrackerUrl(nativeAd)));
                        extraData.put(decodeString((byte) encodedStrings2[68], (byte) encodedStrings2[26], (short) (stringKeyOffset - 4)),
                                IntegrationUtils.getQueryParameter(url,
                                        decodeString((byte) encodedStrings2[38], (byte) encodedStrings2[56], (short) -encodedStrings2[148])));
                        extraData.put(decodeString((byte) encodedStrings2[68], (byte) encodedStrings2[11], (short) 371),
                                IntegrationUtils.getQueryParameter(url,
                                        decodeString((byte) encodedStrings2[0], (byte) encodedStrings2[0], (short) 308)));
                    }
                }
            }
            // Stored only after the loop, so a throw partway through leaves traceData without the
            // key.
            traceData.put(decodeString((byte) encodedStrings2[68], (byte) encodedStrings2[26], (short) (encodedStrings2[26] | 0x60)), array);
        }
        catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(ERROR_ORIGIN,
                    decodeString((byte) encodedStrings2[224], (byte) -encodedStrings2[343], (short) 385),
                    decodeString((byte) -encodedStrings2[343], (byte) encodedStrings2[14], (short) 338), e);
        }
    }

    /**
     * Returns the first URL, in set iteration order, of the non-click set that matchesTrackerUrl
     * accepts. Returns null if nothing matches or the lookup failed.
     */
    private static String findTrackerUrl(NativeAd nativeAd) {
        Set<String> urls = getTrackingUrls(nativeAd, false);
        if (urls != null) {
            for (String url: urls) {
                if (matchesTrackerUrl(url, decodeString((byte) encodedStrings2[0], (byte) encodedStrings2[7], (short) 192))) return url;
            }
        }
        return null;
    }

    /**
     * The roles of the two Set fields are not fixed by position, so the index-0 set is read and
     * checked for any URL that matches a fixed prefix. Example: with forClick true and a match
     * found, the condition evaluates !true, which is false, and the index-0 set is returned. With
     * forClick true and no match, it evaluates to true and the index-1 set is returned.
     */
    private static Set<String> getTrackingUrls(NativeAd nativeAd, boolean forClick) {
        Set<String> urls = null;
        try {
            synchronized (NativeAdIntegration.class) {
                if (impressionUrlsField == null)  {
                    impressionUrlsField = IntegrationUtils.getFirstFieldOfType(NativeAd.class, Set.class, 0);
                    impressionUrlsField.setAccessible(true);
                }
            }
            urls = (Set) impressionUrlsField.get(nativeAd);

            boolean containsTypeUrl = false;
            // A null index-0 set throws here, and the catch turns that into a null result.
            for (String impressionMoPubUrl : urls) {
                if (matchesTrackerUrl(impressionMoPubUrl,
                        decodeString((byte) encodedStrings2[14], (byte) encodedStrings2[7], (short) (encodedStrings2[7] | 0x25)))) {
                    containsTypeUrl = true;
                    break;
                }
            }

            // the other set holds the requested kind of URLs
            if (containsTypeUrl ? !forClick : forClick) {
                synchronized (NativeAdIntegration.class) {
                    if (clickUrlsField == null)  {
                        clickUrlsField = IntegrationUtils.getFirstFieldOfType(NativeAd.class, Set.class, 1);
                        clickUrlsField.setAccessible(true);
                    }
                }
                urls = (Set) clickUrlsField.get(nativeAd);
            }
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(ERROR_ORIGIN,
                    decodeString((byte) encodedStrings2[224], (byte) (encodedStrings2[72] - 1), (short) 224),
                    decodeString((byte) -encodedStrings2[343], (byte) encodedStrings2[14], (short) 338), e);
            // Reset because urls may already hold the index-0 set when the index-1 lookup fails.
            urls = null;
        }
        return urls;
    }

    /**
     * Only the first occurrence of the marker is considered. The substring starts three characters
     * before it, and it must begin with expectedPrefix followed by the marker, so expectedPrefix
     * has to fill exactly the three characters in front of it.
     */
    private static boolean matchesTrackerUrl(String url, String expectedPrefix) {
        String marker = decodeString((byte) encodedStrings2[377], (byte) encodedStrings2[68], (short) (encodedStrings2[68] | 0x181));
        if (url.contains(marker)) {
            String afterBase = url.substring(url.indexOf(marker) - 3);
            if (afterBase.startsWith(expectedPrefix + marker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the listener from the first field of BaseNativeAd typed NativeEventListener. Returns
     * null if the lookup or read fails.
     */
    private static BaseNativeAd.NativeEventListener getNativeEventListener(BaseNativeAd base) {
        BaseNativeAd.NativeEventListener listener = null;
        try {
            synchronized (NativeAdIntegration.class) {
                if (listenerField == null) {
                    listenerField = IntegrationUtils.getFirstFieldOfType(BaseNativeAd.class, BaseNativeAd.NativeEventListener.class);
                    listenerField.setAccessible(true);
                }
            }

            listener = (BaseNativeAd.NativeEventListener) listenerField.get(base);

        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(ERROR_ORIGIN,
                    decodeString((byte) encodedStrings2[224], (short) 50, (short) (stringKeyOffset + 4)),
                    decodeString((byte) -encodedStrings2[343], (byte) encodedStrings2[14], (short) 338), e);
        }
        return listener;
    }

    /**
     * The hash is the base ad's hashCode in hex, so a hashCode of 255 gives "ff". The second key
     * holds the ad's runtime class name. If a put throws, the object is returned with whatever was
     * already added.
     */
    private static JSONObject buildAdInfo(BaseNativeAd baseNativeAd) {
        JSONObject adInfo = new JSONObject();
        try {
            String adHash = Integer.toHexString(baseNativeAd.hashCode());
            adInfo.put(LocalEventConsts.EVENT_KEY_AD_HASH, adHash);
            adInfo.put(decodeString((byte) encodedStrings2[68], (byte) encodedStrings2[26], (short) (encodedStrings2[26] | 0xd0)),
                    baseNativeAd.getClass().getName());
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(ERROR_ORIGIN,
                    decodeString((byte) encodedStrings2[224], (byte) (encodedStrings2[224] - 1), (short) encodedStrings2[68]),
                    decodeString((byte) -encodedStrings2[343], (byte) encodedStrings2[14], (short) 338), e);
        }
        return adInfo;
    }

    /**
     * Holds the original listener as delegate and the NativeAd only through a weak reference, so
     * the wrapper does not keep the ad alive. owner is captured so that events are built through
     * this integration's addAdEventData.
     */
    private final class ImpressionClickListener implements BaseNativeAd.NativeEventListener {
        private BaseNativeAd.NativeEventListener delegate;
        private WeakReference<NativeAd> adRef;
        private final NativeAdIntegration owner;

        public ImpressionClickListener(BaseNativeAd.NativeEventListener delegate, NativeAd nativeAd) {
            this.owner = NativeAdIntegration.this;
            this.delegate = delegate;
            adRef = new WeakReference<NativeAd>(nativeAd);
        }

        @Override
        public final void onAdImpressed() {
            // If the ad was collected or has no tracking URLs, no event is posted, but the
            // delegate is still called.
            NativeAd nativeAd = adRef.get();
            if (nativeAd != null && hasTrackingUrls(nativeAd)) {
                JSONObject adInfo = buildAdInfo(nativeAd.getBaseNativeAd());
                BaseNativeAd baseNativeAd = nativeAd.getBaseNativeAd();
                if (baseNativeAd instanceof ImpressionInterface) {
                    ImpressionInterface impressionInterface = (ImpressionInterface) baseNativeAd;
                    try {
                        // Back-dates the event by the minimum viewing time. For example, a current
                        // time of 10000 ms with a minimum of 1000 ms gives 9000.
                        adInfo.put(LocalEventConsts.EVENT_KEY_TIMESTAMP, IntegrationUtils.currentTimeInMilis() - impressionInterface.getImpressionMinTimeViewed());
                    } catch (JSONException e) {
                        // This is only logged, so the event is still posted, just without the
                        // timestamp.
                        LogUtils.LogError(ERROR_ORIGIN,
                                decodeString((byte) encodedStrings2[224], (byte) encodedStrings2[162], (short) 275), e);
                    }
                }

                JSONObject traceData = new JSONObject();
                JSONObject extraData = new JSONObject();
                JSONObject multiEvent = new JSONObject();
                NativeAdIntegration.collectTrackingData(nativeAd, traceData, extraData, multiEvent);
                // Tracking data and advertiser entries are merged into the main object. extraData is
                // passed separately as extra data.
                IntegrationUtils.copyJSONEntries(adInfo, traceData);
                IntegrationUtils.copyJSONEntries(adInfo, multiEvent);
                LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, owner.addAdEventData(adInfo, Advertising.AdType.NATIVE, nativeAd.getAdUnitId(), extraData));
            }
            // The delegate runs after the event is posted and is skipped when the original
            // listener was null.
            if (delegate != null)
                delegate.onAdImpressed();
        }

        /**
         * Lets findNativeAd reach the original listener, whose class holds the NativeAd field.
         */
        public final BaseNativeAd.NativeEventListener getDelegate() {
            return delegate;
        }

        @Override
        public final void onAdClicked() {
            NativeAd nativeAd = adRef.get();
            if (nativeAd != null && hasTrackingUrls(nativeAd)) {
                JSONObject adInfo = buildAdInfo(nativeAd.getBaseNativeAd());

                JSONObject traceData = new JSONObject();
                JSONObject extraData = new JSONObject();
                JSONObject multiEvent = new JSONObject();
                NativeAdIntegration.collectTrackingData(nativeAd, traceData, extraData, multiEvent);
                // Unlike an impression, a click does not merge traceData's URL array; only the
                // advertiser entries and extraData are sent.
                IntegrationUtils.copyJSONEntries(adInfo, multiEvent);
                LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, owner.addAdEventData(adInfo, Advertising.AdType.NATIVE, nativeAd.getAdUnitId(), extraData));
            }
            if (delegate != null)
                delegate.onAdClicked();
        }
    }

    // decodes an obfuscated string stored in encodedStrings2
    private static String decodeString(byte seed, short lastIndex, short offset) {
        int position = 4 + offset;
        int value = 109 - seed;
        byte[] chars = new byte[1 + lastIndex];
        int count = 0;
        do {
            chars[count++] = (byte) value;
            if (count == chars.length) {
                return new String(chars, 0).intern();
            }
            value = 1 + (value + (int) encodedStrings2[position++]);
        } while (true);
    }

    private static final byte encodedStrings2[] = {10, 109, -60, -17, 44, -1, -4, 2, -83, 82, -15, 14, -1, -12, 4, -8, -72, 71, -8,
            17, -12, -73, 72, 4, -79, 73, 8, -5, -2, -79, 69, 8, 2, -83, 77, -14, 18, -12, 12, -18, -70, 64, 2, 3, 2, 2,
            2, 10, -4, 5, -6, -18, 20, 4, -10, -12, 11, -1, -5, -55, -12, -1, 61, 2, 7, -75, 62, 1, 0, 4, -20, -53, 52,
            11, -3, 44, -1, -4, 2, -83, 81, -14, 10, -5, -12, 1, 5, 4, -8, -72, 77, -14, 18, -12, 12, -18, -70, 64, 2,
            -69, 75, -4, 9, 0, -16, 8, -10, 12, 2, -40, 35, 2, -29, 29, -8, 7, 2, -35, 22, 14, 2, -9, 2, -8, 44, -1, -4,
            2, -83, 70, -3, 14, -1, -12, 4, -8, -72, 45, 18, 18, -12, 12, -18, -33, 48, -18, 8, 5, -41, 28, 9, 0, -16,
            8, -10, 12, -83, 69, 11, -4, -3, -78, 33, 30, 17, -15, -24, 18, 18, -12, 12, -18, -37, 34, 44, -1, -4, 2,
            -83, 70, -3, 14, -1, -12, 4, -8, -72, 77, -14, 18, -12, 12, -18, -70, 64, 2, 8, -2, 44, -1, -4, 2, -83, 66,
            4, -4, -3, 7, -3, 4, -8, -72, 76, 1, 0, 4, -20, -67, 64, 2, 2, -48, 34, -34, 40, -12, 17, -1, 44, -1, -4, 2,
            -83, 70, -3, 14, -1, -12, 4, -8, -72, 72, 3, 2, 1, -14, 13, -1, -11, 5, -2, -79, 84, -4, -7, -77, 83, -3,
            -18, 1, 7, -7, 12, 0, -84, 69, 11, -4, -3, -78, 77, -14, 18, -12, 12, -18, -70, 64, 2, 44, -1, -4, 2, -83,
            82, -15, 14, -1, -12, 4, -8, -72, 72, 3, 2, 1, -14, 13, -1, -11, 5, -2, -79, 83, -12, 3, -9, 13, 0, -20, 11,
            2, 14, -14, -5, 18, -12, 12, -18, -7, 9, -6, 11, -1, -5, 2, -58, -12, -1, 61, 2, 7, -75, 62, 1, 0, 4, -20,
            -53, 52, 11, -3, 33, -32, 36, -20, -5, -1, -3, -2, -12, -34, 44, 33, -32, 36, -20, -21, 18, 18, -12, 12,
            -18, -36, 30, 17, -15, -26, 28, 9, 0, -16, 8, -10, 12, 2, -45, 46, -4, -46, 46, -14, -5, 18, -12, 12, -18,
            -29, 26, 44, -1, -4, 2, -83, 70, -3, 14, -1, -12, 4, -8, -72, 72, 4, -9, 8, -80, 69, 11, -4, -3, -78, 77,
            -14, 18, -12, 12, -18, -70, 64, 2};
    /**
     * Some lookups use this as an offset, so changing it changes which strings they build.
     */
    private static int stringKeyOffset = 116;
    /**
     * Static initializers run in textual order, so this must follow the table; moved above it, the
     * decode would read a null array.
     */
    private static String ERROR_ORIGIN = decodeString((byte) encodedStrings2[388], (byte) encodedStrings2[113], (short) 342);
}
