/*
 * Turns display, click and close callbacks of an ad SDK into local ad events that carry an SDK id,
 * placement, ad type, integration name and versions. initialize tries three class names. Each
 * class that loads gets an activity listener, and if any loads, three LocalEvent handlers are
 * registered under suffixed event names; otherwise it throws. The display handler fills the
 * instance state that the click and close handlers reuse: sdkId from a reflective walk over
 * VunglePub, placement from an intent extra, adType from a field's text, and extras from URL
 * strings in another field. Literal strings come from decode over the STRINGS table.
 */
package com.dralatec.traceback.integrations.vungle;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.TracebackListener;
import com.dralatec.traceback.adevents.TrackingManager;
import com.vungle.publisher.VunglePub;

import dagger.internal.Factory;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handlers run on instance fields shared between calls, so a click or close event carries whatever
 * the most recent display left behind.
 */
class VungleIntegration implements TracebackListener {
    // Encoded string table, read by decode()
    static final byte[] STRINGS = {88, -91, -9, -91, -8, -4, 18, 2, -3, -13, 8, -8, 9, 6, -19, 15, -7, -59, 53, 12, -2, -7,
            18, 1, -2, -7, -57, -4, 53, 12, -2, 12, -2, -63, 72, -1, -7, -7, 5, -7, -55, 15, -7, -60, 3, 2, -4, 53, 12,
            -2, 15, -7, -60, 3, 3, -5, 53, 12, -2, 15, -7, -60, 3, 4, -6, 53, 12, -2, 15, 0, -7, -5, 12, -2, -63, 72,
            -1, -7, -7, 5, -7, -55, 66, 5, -19, 10, -3, 10, -11, -3, 13, -68, 24, 38, -7, 19, -34, 19, -4, 18, -54, 35,
            -35, 34, 17, -11, 13, -13, 11, 5, -5, 4, -4, 3, 15, 3, -18, 11, -11, 17, -68, 53, 12, -2, -4, 0, -2, -1,
            -11, -33, 52, 30, -17, 2, 2, -3, -1, 2, 8, -21, 31, -7, -7, 5, -7, 45, 0, -3, 3, -82, 67, 15, -13, -4, 19,
            -11, 5, -7, -71, 69, 17, -17, 9, 6, -84, 74, 9, -4, -1, -52, -26, 9, -31, 27, -38, 37, -4, -5, -2, 17, 15,
            -7, -60, 3, 5, -7, 53, 12, -2, -7, 18, 1, -2, -7, -58, -3, 53, 12, -2, 13, -13, 3, 6, 11, -2, 1, -70, 53,
            12, -2, -12, 17, -7, -6, 15, -58, -11, 0, -7, 18, 1, -2, -7, -56, -5, 53, 12, -2, 33, -79, 86, -1, -7, -7,
            5, -7, -69, 83, -15, 7, -75, 70, 9, 6, -7, -10, 45, 0, -3, 3, -82, 71, -2, 15, 0, -11, 5, -7, -71, 73, 4, 3,
            -17, 6, 19, -4, -2, -17, 15, -7, -60, 3, 1, -3, 53, 12, -2, 12, 0, -4, -54, -11, 0, -6, 2, -2, 2, -11, 4,
            -8, 13, -49, 34, 17, -11, 6, -1, -43, 41, -3, -6, 8, -6, -1, -68, 29, -29, 83, -14, 15, -43, 37, 6, -15, 13,
            4, -21, 11, -68, 62, 15, -7, -11, 17, -11, 6, -1, -70, 1, 82, -91, -23, 107, -2, 7, -89, 91, -114, 0, 96,
            -3, -70, 8, 76, 5, -9, -11, 10, -9, -70, 65, 2, 17, -11, 6, -1, -43, 41, -3, -6, 8, -6, -1, -68, 1, 28, 0,
            -29, 7, 78, -7, -10, 1, 1, 3, 5, -9, -1, -61, 2, -9, 91, -91, -23, 0, 0, 90, 9, -7, -4, 17, -41, 37, 6, -15,
            13, 4, -21, 11, -68, 76, -11, 4, -8, 13, -49, 34, 17, -11, 6, -1, -43, 41, -3, -6, 8, -6, -1, -59, 18, -27,
            -23, 0, 0, 109, -21, 17, -82, 79, -3, -8, -35, 34, 17, -11, 6, -1, -43, 41, -3, -6, 8, -6, -1, -68, 29, -29,
            65, 2, 17, -11, 6, -1, -43, 41, -3, -6, 8, -6, -1, -41, -27, -23, 0, 0, 88, 2, 17, -11, 6, -1, -43, 41, -3,
            -6, 8, -6, -1, -68, 29, -29, 70, 15, -7, -11, 17, -11, 6, -1, -70, 69, -65, 68, -71, -9, 91, -91, -23, 0, 0,
            0, 96, -3, -70, 8, 69, -77, 1, 28, 0, -29, 7, 60, 9, 3, 4, -14, -62, 2, -9, 91, -114, 0, 0, 0, 0, 107, -18,
            -31, 41, -3, -6, 8, -67, 1, 18, -27, -23, 0, 0, 0, 116, -116, 0, 0, 0, 102, -3, -8, -35, 34, 17, -11, 6, -1,
            -43, 41, -3, -6, 8, -6, -1, -60, 69, -65, -12, 80, -71, 18, -27, -23, 0, 0, 116, -93, -23, 0, 116, -116,
            116, -93, 67, -2, 19, -17, 5, -72, 8, 61, -60, -9, 91, -114, 0, 107, -18, -29, 45, 0, -3, 3, -74, -1, 44,
            -4, 0, -2, -1, -11, -33, 52, 30, -17, 2, 2, -3, -1, 2, 8, -21, 31, -7, -7, 5, -7, -62, 5, -12, 7, 30, 45, 0,
            -3, 3, -82, 73, 5, -78, 84, -11, 4, -8, 13, -49, 34, 17, -11, 6, -1, -43, 41, -3, -6, 8, -6, -1, -61, 5,
            -12, 7, 47, 31, -7, -7, 5, -7, -43, -9, -10, 5, -12, 69, -60, 18, -50, 116, 0, -81, -12, 21, -5, -7, 18, 45,
            0, -3, 3, -82, 67, 15, -13, -4, 19, -11, 5, -7, -71, 83, -14, 15, 1, -5, -80, 80, -15, 17, -17, 12, 6, -57,
            -26, 12, -2, -63, 72, -1, -7, -7, 5, -7, -55, 66, 5, -19, 10, -3, 10, -11, -3, 13, -68, 3, -35, 34, 17, -11,
            13, -13, 11, 5, -43, 19, 12, -8, 12, -2, -63, 72, -1, -7, -7, 5, -7, -55, 66, 5, -19, 10, -3, 10, -11, -3,
            13, -68, 40, 19, -5, 1, 10, -41, 47, -9, 0, -25, 16, 15, -13, 0, 9, -45, 35, -35, 34, 17, -11, 13, -13, 11,
            5, 10, -20, 10, 5, -11, 2, 9, 6, -11, 13, -13, 17, -21, -1, 15, 0, 3, -13, 6, 13, -20, 13, -68, 53, 12, -2,
            12, 0, -4, 3, -57, -11, 0, -4, -11, 2, 2, 8, -8, 9, 6, -43, 27, -2, 3, -16, -1, -7, -7, 5, -7, -4, -11, 2,
            2, 8, -8, 9, 6, -34, 19, 1, -1, 13, -13, 9, -11, 2, -28, 27, -7, 3, -3, 2, -15, 5, -43, 47, 0, -39, 27, -4,
            -11, 24, -75, 61, -2, 5, -7, -57, 53, 12, -2, -62, 52, 9, -3, -6, 8, 4, -12, 5, -7, 21, -21, -51, 53, 12,
            -2, 31, -7, -7, 5, -7, 12, -2, -63, 72, -1, -7, -7, 5, -7, -55, 66, 5, -19, 10, -3, 10, -11, -3, 13, -68,
            31, 37, -17, 8, -5, -30, 47, -9, 0, -25, 16, 15, -13, 0, 9, -45, 35, -35, 34, 17, -11, 13, -13, 11, 5, 5, 6,
            -15, 2, 11, -17, 19, -11, 6, -1, -35, 26, 20, 45, 0, -3, 3, -56, -26, 45, 0, -3, 3, -82, 71, -2, 15, 0, -11,
            5, -7, -71, 65, 15, 0, -39, 27, -68, 70, 3, -4, 7, -8, -8, 2, -3, -61, 59, 6};
    /**
     * Non-final but never reassigned here; it feeds decode arguments through arithmetic, e.g.
     * decodeBase << 1 = 378 gives decode a length of 397 - 378 = 19 characters, and decodeBase - 5
     * = 184 is used as an offset.
     */
    private static int decodeBase = 189;

    /**
     * Null until findSdkId finds it; onAdDisplayed retries the lookup on every display while it
     * stays null.
     */
    String sdkId;
    /**
     * Replaced on every display and set to null when readUrls finds nothing, so an earlier ad's
     * URLs do not carry over.
     */
    JSONObject extras;
    /**
     * Null before the first display, so a click or close that arrives first is posted with the ad
     * type key removed by addAdData.
     */
    Advertising.AdType adType;
    /**
     * Overwritten on every display; null when the intent lacks the extra, since getStringExtra
     * returns null then.
     */
    String placement;

    /**
     * Reuses the extras, adType, sdkId and placement stored by the latest onAdDisplayed.
     */
    private void onAdClicked(JSONObject object) {
        if (extras != null) {
            IntegrationUtils.copyJSONEntries(object, extras);
        }
        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, addAdData(object, adType, sdkId, placement));
    }

    private void onAdDisplayed(JSONObject object, Activity activity) {
        // Any exception from the walk, including runtime ones thrown by setAccessible in
        // findSdkId, is reported here and the display is still posted, with a null sdkId.
        if (sdkId == null) {
            try {
                // The walk starts with a null parent at depth 0, so String fields of the root
                // itself never become the id.
                findSdkId(null, VunglePub.getInstance(), 0);
            } catch (Exception e) {
                byte b = (byte) -STRINGS[894];
                IntegrationUtils.sendErrorForIntegration(decode((short) 375, b, (short) (b | 0x44)),
                        decode((short) 372, (byte) STRINGS[175], (short) 962),
                        decode((short) 391, (byte) -STRINGS[100], (short) 893), e);
            }
        }
        // The activity must be non-null and have an intent, or this line throws out of the
        // handler.
        placement = activity.getIntent().getStringExtra(decode((short) 377, (byte) STRINGS[566], (short) 835));
        // findObjectField searches the activity, using AdTypeFieldChecker as the match test and
        // the anonymous getter to list each object's fields; the name list and 7 are passed
        // through unchanged.
        IntegrationUtils.ObjectField adTypeField = TrackingManager.findObjectField(activity, new AdTypeFieldChecker(),
                new IntegrationUtils.FieldGetter() {
                    @Override
                    public final Field[] get(Object o) {
                        return IntegrationUtils.getFields(o, true);
                    }
                }, Arrays.asList(new String[]{decode((short) 376, (byte) STRINGS[150], (short) 706)}), 7);
        // The ad type is read from the section of the field's text between two markers
        boolean rewarded = false;
        // Example: for text "a<S>mid<E>b", rest is "mid<E>b" and only "mid" is tested; only the
        // first start marker and the first end marker after it count.
        if (adTypeField != null) {
            String text = adTypeField.getValue().toString();
            String startMarker = decode((short) 382, (byte) STRINGS[259], (short) 784);
            if (text.contains(startMarker)) {
                String rest = text.substring(text.indexOf(startMarker) + startMarker.length());
                String endMarker = decode((short) 396, (byte) STRINGS[19], (short) 854);
                if (rest.contains(endMarker)) {
                    rewarded = rest.substring(0, rest.indexOf(endMarker))
                            .contains(decode((short) 393, (byte) STRINGS[638], (short) 827));
                }
            }
        }
        // Any missing field or marker leaves rewarded false, so the default is plain VIDEO.
        adType = rewarded ? Advertising.AdType.REWARDED_VIDEO : Advertising.AdType.VIDEO;
        // Same search as for the ad type, but matched by ExtrasFieldChecker.
        IntegrationUtils.ObjectField<Object> extrasField = TrackingManager.findObjectField(activity,
                new ExtrasFieldChecker(), new IntegrationUtils.FieldGetter() {
                    @Override
                    public final Field[] get(Object o) {
                        return IntegrationUtils.getFields(o, true);
                    }
                }, Arrays.asList(new String[]{decode((short) 376, (byte) STRINGS[150], (short) 706)}), 7);
        extras = extrasField != null ? readUrls(extrasField) : null;
        // The copy is taken before addAdData mutates object, so the extra event starts from the
        // caller's original data rather than from the posted display event.
        JSONObject extraObject = IntegrationUtils.copyJSONObject(object);
        // The display event is posted before the extra event, and without the extras merged in.
        LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, addAdData(object, adType, sdkId, placement));
        if (extras != null) {
            IntegrationUtils.copyJSONEntries(extraObject, extras);
            // Posted only when readUrls returned a non-empty object.
            LocalEventManager.post(LocalEventConsts.EVENT_IMP_EXTRA, addAdData(extraObject, adType, sdkId, placement));
        }
    }

    /**
     * Extras are not cleared on close, so they stay until the next display replaces them.
     */
    private void onAdClosed(JSONObject object) {
        if (extras != null) {
            IntegrationUtils.copyJSONEntries(object, extras);
        }
        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, addAdData(object, adType, sdkId, placement));
    }

    @Override
    public void initialize(Context context) {
        // Every candidate is tried, so the checks must not short-circuit
        boolean activated = tryActivate(decode((short) 351, (byte) STRINGS[150], (short) 898));
        byte b = (byte) STRINGS[150];
        activated = activated | tryActivate(decode((short) 351, b, (short) (b | 0x2a0)));
        byte b1 = (byte) STRINGS[150];
        // Handlers are registered once per initialize when at least one of the three names loaded;
        // each loaded name already received its own activity listener inside tryActivate.
        if (activated | tryActivate(decode((short) 358, b1, (short) b1))) {
            // The second part of the suffix is the same decode call used as the integration id in
            // error reports and in buildListenerInfo.
            String eventSuffix = decode((short) 396, (byte) STRINGS[959], (short) 962)
                    + decode((short) 391, (byte) -STRINGS[100], (short) 893);
            LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED + eventSuffix, new LocalEvent() {
                @Override
                public final void onEvent(JSONObject data, Object... args) {
                    // The activity is taken from the argument at index 1; a value that is not an
                    // Activity makes the cast throw ClassCastException.
                    onAdDisplayed(data, (Activity) getParam(1, args));
                }
            });
            LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLICKED + eventSuffix, new LocalEvent() {
                @Override
                public final void onEvent(JSONObject data, Object... args) {
                    onAdClicked(data);
                }
            });
            LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLOSED + eventSuffix, new LocalEvent() {
                @Override
                public final void onEvent(JSONObject data, Object... args) {
                    onAdClosed(data);
                }
            });
            return;
        }
        // Reached only when none of the three class names could be loaded, so initialize fails
        // instead of running without handlers.
        throw new RuntimeException(decode((short) (decodeBase << 1), (byte) (STRINGS[660] - 1), (short) 223));
    }

    @Override
    public String getListenerName() {
        // Same decode call as the integration value written by addAdData.
        return decode((short) 391, (byte) STRINGS[230], (short) 830);
    }

    @Override
    public String getListenerVersion() {
        // Same decode call as the integration version written by addAdData.
        return decode((short) 392, (byte) STRINGS[95], (short) 105);
    }

    /**
     * Reads the first String field of VunglePub with a null receiver, which works only for a
     * static field; a non-static field, a missing class or any other Throwable yields null.
     */
    private static String findSdkVersion() {
        String sdkVersion = null;
        try {
            sdkVersion = (String) IntegrationUtils.getFirstFieldOfType(VunglePub.class, String.class).get(null);
        } catch (Throwable th) {
            // version field not available
        }
        return sdkVersion;
    }

    @Override
    public String getSdkVersion() {
        String sdkVersion = findSdkVersion();
        if (sdkVersion == null) {
            return null;
        }
        // Returns the piece after the first separator, e.g. "a<sep>b<sep>c" gives "b"; the version
        // must contain the separator for index 1 to exist.
        return sdkVersion.split(decode((short) 396, (byte) STRINGS[15], (short) 835))[1];
    }

    @Override
    public String getMinSdkVersion() {
        byte b = (byte) STRINGS[960];
        return decode((short) 392, b, (short) (b | 0x102));
    }

    @Override
    public String getMaxSdkVersion() {
        return decode((short) 392, (byte) STRINGS[679], (short) 854);
    }

    /**
     * Does nothing, so handlers and activity listeners set up by initialize stay in place.
     */
    @Override
    public void shutdown() {
    }

    /**
     * Class.forName either returns a class or throws, so false comes only from a caught exception,
     * from the lookup or from setupActivityListener.
     */
    private static boolean tryActivate(String className) {
        try {
            if (Class.forName(className) != null) {
                IntegrationUtils.setupActivityListener(buildListenerInfo(className));
                return true;
            }
        } catch (Exception e) {
            // class not present
        }
        return false;
    }

    /**
     * Builds the object handed to setupActivityListener with three keys; on JSONException the
     * error is logged and whatever was already put is returned.
     */
    private static JSONObject buildListenerInfo(String className) {
        JSONObject listenerInfo = new JSONObject();
        try {
            listenerInfo.put(decode((short) 383, (byte) STRINGS[350], (short) 726), className);
            listenerInfo.put(decode((short) 383, (byte) STRINGS[259], (short) 943),
                    decode((short) 391, (byte) -STRINGS[100], (short) 893));
            listenerInfo.put(decode((short) 387, (byte) STRINGS[165], (short) 166),
                    decode((short) STRINGS[69], (byte) STRINGS[638], (short) 282));
        } catch (JSONException e) {
            byte b = (byte) -STRINGS[894];
            byte b1 = (byte) STRINGS[69];
            LogUtils.LogError(decode((short) 375, b, (short) (b | 0x44)),
                    decode((short) 368, (byte) STRINGS[175], (short) 678) + String.valueOf(e)
                            + decode((short) 394, b1, (short) (b1 | 0xc2)) + e.getLocalizedMessage());
        }
        return listenerInfo;
    }

    /**
     * Modifies and returns the same object. If a put throws, keys written before it remain. A null
     * adType makes put remove the ad type key, as org.json's put does with a null value.
     */
    static JSONObject addAdData(JSONObject objJSON, Advertising.AdType adType, String sdkId, String placement) {
        try {
            objJSON.put(decode((short) 389, (byte) STRINGS[230], (short) 858), sdkId);
            objJSON.put(decode((short) 386, (byte) STRINGS[566], (short) 817), placement);
            // Boxed so that a null adType reaches put as null instead of failing on getValue.
            Integer adTypeValue = adType != null ? adType.getValue() : null;
            objJSON.put(LocalEventConsts.EVENT_KEY_AD_TYPE, adTypeValue);
            objJSON.put(LocalEventConsts.EVENT_KEY_INTEGRATION, decode((short) 391, (byte) STRINGS[230], (short) 830));
            objJSON.put(LocalEventConsts.EVENT_KEY_IV, decode((short) 392, (byte) STRINGS[95], (short) 105));
            // Looked up by reflection again on every event, not cached.
            objJSON.put(LocalEventConsts.EVENT_KEY_SIV, findSdkVersion());
        } catch (JSONException e) {
            byte b = (byte) -STRINGS[894];
            LogUtils.LogError(decode((short) 375, b, (short) (b | 0x44)),
                    decode((short) 370, (byte) STRINGS[175], (short) (decodeBase & 0x3ce)) + e.getLocalizedMessage());
            // The same, possibly partly filled, object is returned on both paths, so callers
            // cannot tell that a put failed.
            return objJSON;
        }
        return objJSON;
    }

    // Walks the object graph (at most four levels deep) for a String held by an object reached from a dagger Factory
    private void findSdkId(Object parent, Object target, int depth) {
        // Levels 0 to 3 are scanned; recursion from depth 3 returns immediately.
        if (depth == 4) {
            return;
        }
        Field[] fields;
        // At depth 0 only the superclass's declared fields of the root are read; deeper levels
        // combine declared and public fields of the object's own class.
        if (depth != 0) {
            fields = IntegrationUtils.combineFields(target.getClass().getDeclaredFields(),
                    target.getClass().getFields());
        } else {
            fields = target.getClass().getSuperclass().getDeclaredFields();
        }
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                if (field.getType().equals(String.class)) {
                    // The first accepted value wins; later String fields never overwrite it.
                    if (sdkId == null) {
                        String value = (String) field.get(target);
                        // Accepted only when the object that held target is a dagger Factory, i.e.
                        // the String is one level below a Factory.
                        if (value != null && parent != null && Factory.class.isAssignableFrom(parent.getClass())) {
                            sdkId = value;
                        }
                    }
                } else {
                    Object value = field.get(target);
                    // A WeakReference is followed to its referent; other values are followed only
                    // when their class name starts with the table prefix, and anything else is
                    // skipped.
                    Object referent = value instanceof WeakReference ? ((WeakReference<?>) value).get() : null;
                    if (referent != null) {
                        findSdkId(target, referent, depth + 1);
                    } else if (value != null && value.getClass().getName()
                            .startsWith(decode((short) 386, (byte) STRINGS[150], (short) STRINGS[959]))) {
                        findSdkId(target, value, depth + 1);
                    }
                }
                // Checked after any recursion, so once both are set every level returns at once;
                // on the first display adType is still null, so the walk continues over all
                // remaining fields.
                if (sdkId != null && adType != null) {
                    return;
                }
            } catch (IllegalAccessException e) {
                byte b = (byte) -STRINGS[894];
                LogUtils.LogError(decode((short) 375, b, (short) (b | 0x44)),
                        decode((short) 390, (byte) STRINGS[175], (short) 956) + e.getLocalizedMessage());
            }
        }
    }

    // Collects the URLs held in the String fields of the field's value; null when none are found
    private static JSONObject readUrls(IntegrationUtils.ObjectField<Object> field) {
        // Reads the String fields declared by the value's class and its direct superclass, in the
        // order combineFields returns them.
        JSONObject object = new JSONObject();
        try {
            Field[] fields = IntegrationUtils.combineFields(field.getValue().getClass().getDeclaredFields(),
                    field.getValue().getClass().getSuperclass().getDeclaredFields());
            for (Field stringField : fields) {
                stringField.setAccessible(true);
                if (stringField.getType() != String.class) {
                    continue;
                }
                String s = (String) stringField.get(field.getValue());
                if (s == null) {
                    continue;
                }
                // A later URL with the same classification replaces an earlier one, because put
                // overwrites existing keys.
                if (isUrl(s)) {
                    if (isDestinationUrl(s)) {
                        object.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, s);
                    } else {
                        object.put(LocalEventConsts.EVENT_KEY_FINAL_URL, s);
                    }
                    // When the URL carries the named query parameter, its value is recorded as the
                    // advertiser id with the package-name id type.
                    String queryParameter = IntegrationUtils.getQueryParameter(s,
                            decode((short) 392, (byte) STRINGS[350], (short) -STRINGS[33]));
                    if (!TextUtils.isEmpty(queryParameter)) {
                        object.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, queryParameter);
                        object.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE,
                                Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
                    }
                } else {
                    // The first non-null String that is not a URL ends the scan: e.g. fields [URL
                    // A not matching a destination prefix, "text"] give final URL A and
                    // destination "text".
                    if (object.has(LocalEventConsts.EVENT_KEY_DESTINATION_URL)) {
                        object.put(LocalEventConsts.EVENT_KEY_FINAL_URL, s);
                    } else {
                        object.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, s);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // A failure keeps the entries collected so far, and they are still returned below if
            // any exist.
            byte b = (byte) -STRINGS[894];
            IntegrationUtils.sendErrorForIntegration(decode((short) 375, b, (short) (b | 0x44)),
                    decode((short) 374, (byte) STRINGS[175], (short) 241),
                    decode((short) 391, (byte) -STRINGS[100], (short) 893), e);
        }
        // Returning null instead of an empty object makes onAdDisplayed skip the merge and the
        // extra event.
        if (object.length() > 0) {
            return object;
        }
        return null;
    }

    private static boolean isDestinationUrl(String s) {
        // True when any of the fifteen prefixes matches through matchesUrlPrefix, checked in this
        // order with short-circuiting.
        return matchesUrlPrefix(s, decode((short) 384, (byte) STRINGS[350], (short) 798))
                || matchesUrlPrefix(s, decode((short) 387, (byte) STRINGS[350], (short) 196))
                || matchesUrlPrefix(s, decode((short) 386, (byte) -STRINGS[240], (short) 883))
                || matchesUrlPrefix(s, decode((short) 386, (byte) STRINGS[350], (short) STRINGS[424]))
                || matchesUrlPrefix(s, decode((short) (decodeBase << 1), (byte) STRINGS[566], (short) 865))
                || matchesUrlPrefix(s, decode((short) 386, (byte) STRINGS[34], (short) (decodeBase - 5)))
                || matchesUrlPrefix(s, decode((short) 386, (byte) STRINGS[34], (short) STRINGS[774]))
                || matchesUrlPrefix(s, decode((short) 386, (byte) STRINGS[34], (short) 213))
                || matchesUrlPrefix(s, decode((short) 387, (byte) STRINGS[350], (short) 263))
                || matchesUrlPrefix(s, decode((short) 387, (byte) STRINGS[350], (short) (decodeBase & 0x66)))
                || matchesUrlPrefix(s, decode((short) 387, (byte) STRINGS[350], (short) STRINGS[145]))
                || matchesUrlPrefix(s, decode((short) 387, (byte) STRINGS[350], (short) -STRINGS[100]))
                || matchesUrlPrefix(s, decode((short) 387, (byte) STRINGS[350], (short) 175))
                || matchesUrlPrefix(s, decode((short) 379, (byte) -STRINGS[506], (short) STRINGS[35]))
                || matchesUrlPrefix(s, decode((short) 390, (byte) STRINGS[638], (short) 986));
    }

    private static boolean isUrl(String s) {
        // An empty prefix matches only when s begins with one of the two leads in
        // matchesUrlPrefix; otherwise a third lead is tried.
        if (matchesUrlPrefix(s, "")) {
            return true;
        }
        byte b = (byte) -STRINGS[506];
        return s.startsWith(decode((short) 388, b, (short) (b | 0x80)));
    }

    private static boolean matchesUrlPrefix(String s, String prefix) {
        // Example: with lead L and prefix P, "LPx" matches here, while "xP" needs the separator
        // test below.
        if (s.startsWith(decode((short) 390, (byte) STRINGS[34], (short) 272) + prefix)) {
            return true;
        }
        if (s.startsWith(decode((short) 389, (byte) STRINGS[34], (short) 810) + prefix)) {
            return true;
        }
        // When the separator is absent, indexOf returns -1, so the +1 makes the whole string the
        // one tested. An empty prefix (isUrl) matches only through the two checks above.
        return prefix.length() > 0 && s.substring(s.indexOf(decode((short) 396, (byte) -STRINGS[308], (short) 835)) + 1).startsWith(prefix);
    }

    // Each character is the previous one plus the next delta from the table
    private static String decode(short lengthKey, byte start, short offset) {
        // lengthKey must be at most 396 for a non-empty result; 397 gives length 0 and the first
        // write throws.
        int length = 397 - lengthKey;
        byte[] data = STRINGS;
        byte[] out = new byte[length];
        int last = length - 1;
        // Hypothetical trace: lengthKey 391, start 10, offset 100 gives 6 characters, the first
        // with code 42, then deltas from STRINGS[105] through STRINGS[109].
        int value = start + 32;
        int index = offset + 4;
        int pos = 0;
        while (true) {
            // Incremented before use, so the first delta read is at offset + 5 and the last at
            // offset + length + 3, which must stay inside the table.
            index++;
            out[pos] = (byte) value;
            if (pos == last) {
                break;
            }
            pos++;
            value += data[index];
        }
        // The hibyte constructor puts each byte's low 8 bits in a char with a zero high byte, and
        // intern makes repeated calls return one shared instance.
        return new String(out, 0).intern();
    }

    /**
     * Matches a field whose value's toString contains the marker string; null values never match.
     */
    private static final class AdTypeFieldChecker implements IntegrationUtils.ObjectFieldChecker {
        private static final byte[] MARKER_STRINGS = {83, 23, 0, -9, 12, -18, 12, 7, -9, 4, 11, 8, -9, 15, -11, 19,
                -19, 1};

        @Override
        public final boolean check(IntegrationUtils.ObjectField field) {
            if (field.getValue() == null) {
                return false;
            }
            String s = field.getValue().toString();
            byte b = (byte) MARKER_STRINGS[2];
            byte b1 = (byte) b;
            // All three decodeMarker keys come from the same table entry.
            return s.contains(decodeMarker(b, b1, (byte) b1).intern());
        }

        /**
         * Length is 15 - 4 * lengthKey, the first code is 105 - 4 * startKey, and each further
         * code adds the next table entry minus 2, starting at index offsetKey * 2 + 4.
         */
        private static String decodeMarker(short lengthKey, short offsetKey, short startKey) {
            byte[] data = MARKER_STRINGS;
            int length = 15 - lengthKey * 4;
            byte[] out = new byte[length];
            int last = length - 1;
            int index = offsetKey * 2 + 4;
            int value = 105 - startKey * 4;
            int pos = 0;
            while (true) {
                out[pos] = (byte) value;
                if (pos == last) {
                    break;
                }
                pos++;
                value = value + data[index] - 2;
                index++;
            }
            return new String(out, 0);
        }
    }

    /**
     * Matches a field whose value's toString starts with a 5-character prefix rebuilt on every
     * check call.
     */
    private static final class ExtrasFieldChecker implements IntegrationUtils.ObjectFieldChecker {
        private static final byte[] PREFIX_STRINGS = {73, -35, 10, -22, -7, 22, -23, 19};

        @Override
        public final boolean check(IntegrationUtils.ObjectField field) {
            if (field.getValue() == null) {
                return false;
            }
            String s = field.getValue().toString();
            byte[] data = PREFIX_STRINGS;
            byte[] out = new byte[5];
            // The first code is 123; each of the next four adds PREFIX_STRINGS[4] to
            // PREFIX_STRINGS[7] in turn, minus 19.
            int value = 123;
            int index = 4;
            int pos = 0;
            while (true) {
                out[pos] = (byte) value;
                if (pos == 4) {
                    return s.startsWith(new String(out, 0).intern());
                }
                byte delta = data[index];
                pos++;
                value = value + delta - 19;
                index++;
            }
        }
    }
}
