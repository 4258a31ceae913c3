/*
 * Hooks rewarded-video and interstitial ads shown through the Mobile Ads AdActivity and turns
 * their lifecycle into local events. The constructor registers four LocalEvent handlers for
 * displayed, displayed-extra, clicked and closed, and each handler posts its work to the
 * integration's looper thread. The display handler reads the activity's intent and the ad WebView
 * by reflection to fill the shared fields adType, adId, adJson, extraJson and entryJson. For
 * rewarded videos it also installs RewardedVideoListenerWrapper on the main thread. Start, reward,
 * skip, click and close events read those fields and the close handler clears them, so a display
 * must come first for them to carry ad details.
 */
package com.dralatec.traceback.integrations.admob;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.adevents.TrackingManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of the one ad currently on screen: the display handler fills it, the wrapper and
 * the other handlers read it, and the close handler resets most of it. None of these fields is
 * guarded by a lock, although the SDK callbacks and the looper-thread tasks both use them.
 */
final class AdMobRewardedVideoIntegration extends AdMobIntegration {

    /**
     * Delta table read by decodeString(int, int, byte): each byte is subtracted from a running
     * value to give the next character.
     */
    static final byte[] encodedTable;

    static {
        encodedTable = new byte[]{113, 4, -67, 112, 18, 3, 12, -19, 4, -18, 46, -27, -35, 23, -34, 13, 25, -37, -6, 15, -13, -1, -1, 11, -11, 11, 8, -11, -3, 35, -34, -17, 11, -13, 13, -11, -5, 43, -19, -12, 8, 2, 14, 14, -14, 3, 12, -19, 4, -18, 52, -41, 3, 4, -9, -6, -45, 0, 3, -3, 82, -71, 2, -15, 0, 11, -5, 7, 71, -73, -5, 8, -9, 79, -70, -12, 3, 2, 77, -73, -5, -6, 15, -9, -6, 84, -69, -19, 4, 2, 17, -18, 57, 26, -45, 0, 3, -3, 82, -69, -19, 4, 2, 17, -2, -17, 11, -5, 7, 71, -65, -3, 68, -73, -5, 8, -9, 79,
                -45, 0, 3, -3, 82, -67, -15, 13, 4, -19, 11, -5, 7, 71, -65, -3, 68, -82, 13, -18, 22, -17, 14, -1, 1, 68, -74, -9, 4, 1, -12, 2, 63, -57, -8, 0, 8, -5, 7, 55, -51, -13, 10, -14, 3, 6, 5, 54, -57, -6, -6, 69, -51, -3, -15, 69, -59, -5, 9, -13, 4, 13, -11, 62, -65, -7, 17, -13, 6, 11, -24, 75, -19, -35, 21, -39, 17, -13, 6, 11, -24, 48, -37, 8, -9, 12, -15, -3, 69, 4, 0, 2, 1, 11, 33, -33, -35, 23, -34, 13, 25, -37, -6, 15, -13, -1, -1, 11, -11, 11, 8, -11, 32, -29, -10, -1, 15, -9, 9, -13, -13, 13,
                -35, 23, -34, 13, -12, 2, 63, -57, -8, 0, 8, -5, 7, 55, -67, 13, -18, 22, -17, 14, -1, 1, -5, -6, 15, -2, -11, 17, -19, 11, -6, 1, 35, -26, -20, -9, 31, -27, 38, -37, 4, 5, 2, -17, -45, 0, 3, -3, 82, -67, -15, 13, 4, -19, 11, -5, 7, 71, -83, 14, -15, -1, 5, 80, -80, 15, -17, 17, -12, -6, 57, 26, -45, 0, 3, -3, 82, -71, 2, -15, 0, 11, -5, 7, 71, -79, -7, 17, -13, 6, 11, -24, 48, -37, 8, -9, 79, -70, -12, 3, 2, 77, -65, -2, -17, 11, -13, 13, -11, -5
        };
    }

    /**
     * Mixed into decodeString arguments at many call sites and never assigned anywhere in this
     * class.
     */
    static int seedA = 39;

    /**
     * Advertiser entries from the last impression-extra. They are merged into completed and closed
     * events and cleared on close.
     */
    JSONObject entryJson;
    Advertising.AdType adType;
    /**
     * Ensures EVENT_IMP_EXTRA posts at most once per displayed ad: the display path resets it and
     * either that path or the delayed extra path sets it.
     */
    boolean impressionSent;
    JSONObject extraJson;
    /**
     * Hash of the last accepted WebView. A view with the same hash is skipped, so repeated display
     * events for one view are handled once.
     */
    int viewHash = 0;
    JSONObject adJson;
    /**
     * Set by extractIdFromUrl during field scanning. The displayed-extra task polls until it is
     * non-null.
     */
    String adId;

    /**
     * Posts its own events, then forwards every SDK callback to the listener it replaced. The
     * display handler checks its type so it is never wrapped twice.
     */
    final class RewardedVideoListenerWrapper implements RewardedVideoAdListener {
        private RewardedVideoAdListener delegate;

        @Override
        public final void onRewardedVideoAdClosed() {
            // rewardGiven is cleared on start and set by onRewarded, so a close with no reward
            // since the last start is reported as a skip. This event posts on the caller's thread,
            // not the looper.
            if (!rewardGiven) {
                JSONObject distJsonObject = IntegrationUtils.copyJSONObject(adJson);
                distJsonObject = AdMobRewardedVideoIntegration.this.buildEventData(distJsonObject, adType, adId, extraJson);
                LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_SKIPPED, distJsonObject);
            }
            if (delegate != null) {
                delegate.onRewardedVideoAdClosed();
            }
        }

        /**
         * Per-wrapper flag that links onRewarded to the following close.
         */
        private boolean rewardGiven;

        @Override
        public final void onRewardedVideoStarted() {
            rewardGiven = false;
            {
                // The started event is posted to the looper thread, while the skip, completed and
                // rewarded events post directly from the callback.
                AdMobRewardedVideoIntegration.this.getLooperThread().getHandler().post(new SafeRunnable() {
                    @Override
                    public final void safeRun() {
                        JSONObject distJsonObject = IntegrationUtils.copyJSONObject(adJson);
                        distJsonObject = AdMobRewardedVideoIntegration.this.buildEventData(distJsonObject, adType, adId, extraJson);
                        LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_STARTED, distJsonObject);
                    }
                });
            }
            if (delegate != null) {
                delegate.onRewardedVideoStarted();
            }
        }

        RewardedVideoListenerWrapper(RewardedVideoAdListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public final void onRewardedVideoAdOpened() {
            if (delegate != null) {
                delegate.onRewardedVideoAdOpened();
            }
        }

        @Override
        public final void onRewardedVideoAdFailedToLoad(int error) {
            if (delegate != null) {
                delegate.onRewardedVideoAdFailedToLoad(error);
            }
        }

        @Override
        public final void onRewardedVideoAdLoaded() {
            if (delegate != null) {
                delegate.onRewardedVideoAdLoaded();
            }
        }

        @Override
        public final void onRewardedVideoAdLeftApplication() {
            if (delegate != null) {
                delegate.onRewardedVideoAdLeftApplication();
            }
        }

        @Override
        public final void onRewarded(final RewardItem rewardItem) {
            // Set before any posting, so a close that follows always sees the reward.
            rewardGiven = true;
            {
                JSONObject distJsonObject = IntegrationUtils.copyJSONObject(adJson);
                // Only the completed event merges entryJson; the rewarded event below is built
                // from adJson alone.
                if (entryJson != null) {
                    IntegrationUtils.copyJSONEntries(distJsonObject, entryJson);
                }
                distJsonObject = AdMobRewardedVideoIntegration.this.buildEventData(distJsonObject, adType, adId, extraJson);
                LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_COMPLETED, distJsonObject);
            }
            {
                JSONObject distJsonObject = IntegrationUtils.copyJSONObject(adJson);
                try {
                    // Amount and type come from the SDK's RewardItem. If a put fails it is logged
                    // and the event still posts without that key.
                    distJsonObject.put(LocalEventConsts.EVENT_KEY_REWARD, rewardItem.getAmount());
                    distJsonObject.put(LocalEventConsts.EVENT_KEY_REWARD_TYPE, rewardItem.getType());
                } catch (JSONException e) {
                    LogUtils.LogError(decodeString(105, (byte) (seedA - 3), (byte) -encodedTable[188]), decodeString(194, 50, encodedTable[16]), e);
                }
                distJsonObject = AdMobRewardedVideoIntegration.this.buildEventData(distJsonObject, adType, adId, extraJson);
                LocalEventManager.post(LocalEventConsts.EVENT_AD_REWARDED, distJsonObject);
            }
            // Forwarded last, after both events are posted.
            if (delegate != null) {
                delegate.onRewarded(rewardItem);
            }
        }
    }

    // Accepts String fields whose value names one of the two encoded ad types.
    private static final class AdTypeFieldChecker implements IntegrationUtils.ObjectFieldChecker {
        /**
         * Key table for this checker's own decodeString. It is separate from encodedTable.
         */
        private static final byte[] decodeKey = {26, -77, 125, 12, -36, 17, 16, 37, 9, 21, 21, 33, 11, 33, 30, 11, -45, 35, 4, 44, 5, 36, 21, 23};

        /**
         * 107 is binary 1101011, so keyMask & 5 is 1. The second match in check therefore decodes
         * with start 1, length argument 1 and shift 0.
         */
        private static int keyMask = 107;

        @Override
        public final boolean check(IntegrationUtils.ObjectField objectField) {
            // Only non-null String fields can match. The value is compared case-insensitively
            // against two decoded strings.
            if (!objectField.getField().getType().equals(String.class)) {
                return false;
            }
            if (objectField.getValue() == null) {
                return false;
            }
            if (((String) objectField.getValue()).equalsIgnoreCase(decodeString(0, (short) 0, (byte) 0).intern())) {
                return true;
            }
            String value = (String) objectField.getValue();
            byte mask = (byte) (keyMask & 5);
            return value.equalsIgnoreCase(decodeString(mask, mask, (byte) (mask - 1)).intern());
        }

        // Decodes an obfuscated string from the delta-encoded key table.
        private static String decodeString(int startIndex, short len, byte shiftAmount) {
            // Length is len*4+9, so len 0 yields 9 bytes and len 1 yields 13. Reading starts just
            // after 15-startIndex*12 (index 16 for start 0, index 4 for start 1), and the first
            // byte is 47-shift*4. Each later byte is the previous one minus the key byte plus 22.
            // new String(bytes, 0) puts each byte in the low half of a char with a zero high byte.
            int length = len * 4 + 9;
            byte[] fromTable = decodeKey;
            byte[] temp = new byte[length];
            int position = 15 - startIndex * 12;
            int seed = 47 - shiftAmount * 4;
            int counter = 0;
            while (true) {
                position++;
                temp[counter] = (byte) seed;
                if (counter == length - 1) {
                    return new String(temp, 0);
                }
                seed = seed - fromTable[position] + 22;
                counter++;
            }
        }
    }

    /**
     * The config below goes to the shared activity listener setup before the four handlers are
     * registered.
     */
    protected AdMobRewardedVideoIntegration() {
        JSONObject args = buildActivityListenerConfig();
        IntegrationUtils.setupActivityListener(args);
        LocalEvent displayHandler = new LocalEvent() {
            @java.lang.Override
            public void onEvent(final JSONObject data, Object... payload) {
                // The task captures the WebView from payload position 0 and its Activity from
                // position 1.
                final WebView view = (WebView) getParam(0, payload);
                final Activity activity = (Activity) getParam(1, payload);
                getLooperThread().getHandler().post(new SafeRunnable() {
                    @java.lang.Override
                    public final void safeRun() {
                        // A null view, or the view already accepted, ends the task.
                        if (view != null && view.hashCode() != viewHash) {
                            // Searches the first nested bundle value for an Intent field, up to
                            // depth 3 within the default packages. If the Intent found has an
                            // action, this display is skipped entirely.
                            Object value = getFirstBundleValue(activity);
                            IntegrationUtils.ObjectField field = TrackingManager.findObjectField(value, new IntegrationUtils.ObjectFieldChecker() {
                                @java.lang.Override
                                public boolean check(IntegrationUtils.ObjectField objectField) {
                                    return objectField.getField().getType().equals(Intent.class);
                                }
                            }, new IntegrationUtils.FieldGetter() {
                                @java.lang.Override
                                public Field[] get(Object object) {
                                    return IntegrationUtils.getFields(object, true);
                                }
                            }, getDefaultPackages(), 3);
                            if (!(field != null && field.getValue() != null && ((Intent) field.getValue()).getAction() != null)) {
                                // The hash is recorded only once a display is accepted.
                                viewHash = view.hashCode();
                                // adType is REWARDED_VIDEO only when a String field up to depth 5
                                // in the activity passes AdTypeFieldChecker and equals one
                                // particular decoded value. No match, or any other value, falls
                                // back to INTERSTITIAL.
                                IntegrationUtils.ObjectField typeField = TrackingManager.findObjectField(activity, new AdTypeFieldChecker(), new IntegrationUtils.FieldGetter() {
                                    @java.lang.Override
                                    public Field[] get(Object object) {
                                        return IntegrationUtils.getFields(object, true);
                                    }
                                }, getDefaultPackages(), 5);
                                adType = typeField != null && typeField.getValue() != null && ((String) typeField.getValue()).equalsIgnoreCase(decodeString((short) (encodedTable[92] + 1), (byte) (encodedTable[68] + 1), (byte) (seedA | 8))) ? Advertising.AdType.REWARDED_VIDEO : Advertising.AdType.INTERSTITIAL;
                                if (adType == Advertising.AdType.REWARDED_VIDEO) {
                                    // The listener swap runs on the main looper. The instanceof
                                    // check keeps one wrapper in place across repeated displays.
                                    new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
                                        @java.lang.Override
                                        public final void safeRun() {
                                            RewardedVideoAd rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
                                            RewardedVideoAdListener listener = rewardedVideoAd.getRewardedVideoAdListener();
                                            if (!(listener instanceof RewardedVideoListenerWrapper)) {
                                                rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoListenerWrapper(listener));
                                            }
                                        }
                                    });
                                }
                                // Per-ad state is reset before scanning. adJson keeps a snapshot
                                // of the display data for the wrapper's later events.
                                impressionSent = false;
                                adId = null;
                                adJson = IntegrationUtils.copyJSONObject(data, true);
                                // The value is read from a bundle nested under a decoded key,
                                // using the same key twice, outer then inner. A missing extras or
                                // inner bundle throws; the error is reported and the scan goes on
                                // without package data.
                                Bundle bundle = activity.getIntent().getExtras();
                                try {
                                    value = ((Bundle) bundle.get(decodeString(164, (byte) (-encodedTable[274]), (byte) (encodedTable[57])))).get(decodeString(164, (byte) (-encodedTable[274]), (byte) (encodedTable[57])));
                                    findSiv(value);
                                    extraJson = buildPackageData(value);
                                } catch (Exception e) {
                                    IntegrationUtils.sendErrorForIntegration(decodeString(105, (byte) (seedA - 3), (byte) -encodedTable[188]), decodeString(256, 50, (byte) encodedTable[90]) + e.getLocalizedMessage(), decodeString((short) (encodedTable[68] + 1), (byte) encodedTable[165], (byte) (-encodedTable[158])), e);
                                }
                                // Both the view and the intent value go through findSiv. The first
                                // field scan starts at depth 2, which allows 5 levels before the
                                // depth-7 cutoff. If the id or package data is still missing, a
                                // second scan starts at depth 0 with a fresh visited set, allowing
                                // 7 levels.
                                findSiv(view);
                                collectFields(view, 2, new HashSet());
                                if ((adId == null || adType == null) || extraJson == null) {
                                    collectFields(view, 0, new HashSet());
                                }
                                // EVENT_AD_DISPLAYED posts even when adId or extraJson is still
                                // null.
                                JSONObject distJsonObject = IntegrationUtils.copyJSONObject(data);
                                distJsonObject = buildEventData(distJsonObject, adType, adId, extraJson);
                                LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, distJsonObject);
                                // When the package data yields advertiser data, the impression is
                                // posted at once and impressionSent blocks the delayed path.
                                // entryJson keeps only the advertiser data, while the posted
                                // object also has the extraJson entries merged in.
                                if (extraJson != null) {
                                    JSONObject extraData = buildAdvertiserData(extraJson);
                                    if (extraData != null) {
                                        impressionSent = true;
                                        entryJson = IntegrationUtils.copyJSONObject(extraData);
                                        IntegrationUtils.copyJSONEntries(extraData, extraJson);
                                        JSONObject impressionData = IntegrationUtils.copyJSONObject(data);
                                        impressionData = buildEventData(impressionData, adType, adId, extraData);
                                        LocalEventManager.post(LocalEventConsts.EVENT_IMP_EXTRA, impressionData);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        };
        // The event name is the base constant plus two decoded suffixes. The same pair of suffixes
        // is appended for all four registrations.
        String displayEvent = LocalEventConsts.EVENT_INTG_AD_DISPLAYED + decodeString(256, (byte) (encodedTable[181] - 1), (byte) encodedTable[157]) + decodeString(300, (byte) encodedTable[165], (byte) seedA);
        LocalEventManager.register(displayEvent, displayHandler);
        LocalEvent displayExtraHandler = new LocalEvent() {
            @java.lang.Override
            public void onEvent(final JSONObject data, Object... payload) {
                // Only data that carries a final URL, a destination URL or an advertiser id
                // schedules anything. The first check runs after 100 ms.
                if (data.has(LocalEventConsts.EVENT_KEY_FINAL_URL) || data.has(LocalEventConsts.EVENT_KEY_DESTINATION_URL) || data.has(LocalEventConsts.EVENT_KEY_ADVERTISER_ID)) {
                    getLooperThread().getHandler().postDelayed(new SafeRunnable() {
                        @java.lang.Override
                        public final void safeRun() {
                            // Retry until the ad id of the displayed ad is known
                            if (adId == null) {
                                getLooperThread().getHandler().postDelayed(this, 100);
                            } else {
                                // If the display path already posted the impression, this data is
                                // dropped.
                                if (!impressionSent) {
                                    impressionSent = true;
                                    {
                                        // entryJson keeps this data minus its timestamp, for later
                                        // completed, click and close events. The posted event
                                        // still has the timestamp and gets no extra JSON.
                                        entryJson = IntegrationUtils.copyJSONObject(data);
                                        {
                                            entryJson.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);
                                        }
                                        JSONObject distJsonObject = buildEventData(data, adType, adId, null);
                                        LocalEventManager.post(LocalEventConsts.EVENT_IMP_EXTRA, distJsonObject);
                                    }
                                }
                            }
                        }
                    }, 100);
                }
            }
        };
        String displayExtraEvent = LocalEventConsts.EVENT_INTG_AD_DISPLAYED_EXTRA + decodeString(256, (byte) (encodedTable[181] - 1), (byte) encodedTable[157]) + decodeString(300, (byte) encodedTable[165], (byte) seedA);
        LocalEventManager.register(displayExtraEvent, displayExtraHandler);
        LocalEvent clickHandler = new LocalEvent() {
            @java.lang.Override
            public void onEvent(final JSONObject data, Object... payload) {
                getLooperThread().getHandler().post(new SafeRunnable() {
                    @java.lang.Override
                    public final void safeRun() {
                        // The base class handles the click with the current ad state, read when
                        // the task runs rather than when the event arrived.
                        handleAdClick(data, adType, adId, extraJson, entryJson);
                    }
                });
            }
        };
        String clickEvent = LocalEventConsts.EVENT_INTG_AD_CLICKED + decodeString(256, (byte) (encodedTable[181] - 1), (byte) encodedTable[157]) + decodeString(300, (byte) encodedTable[165], (byte) seedA);
        LocalEventManager.register(clickEvent, clickHandler);
        LocalEvent closeHandler = new LocalEvent() {
            @java.lang.Override
            public void onEvent(final JSONObject data, Object... payload) {
                getLooperThread().getHandler().post(new SafeRunnable() {
                    @java.lang.Override
                    public final void safeRun() {
                        // A close with no adType, meaning no display since the last close, is
                        // ignored. Otherwise the event posts, then adId, adType, extraJson and
                        // entryJson are cleared, while adJson, viewHash and impressionSent are
                        // kept.
                        if (adType != null) {
                            if (entryJson != null) {
                                IntegrationUtils.copyJSONEntries(data, entryJson);
                            }
                            JSONObject distJsonObject = buildEventData(data, adType, adId, extraJson);
                            LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, distJsonObject);
                            adId = null;
                            adType = null;
                            extraJson = null;
                            entryJson = null;
                        }
                    }
                });
            }
        };
        String closeEvent = LocalEventConsts.EVENT_INTG_AD_CLOSED + decodeString(256, (byte) (encodedTable[181] - 1), (byte) encodedTable[157]) + decodeString(300, (byte) encodedTable[165], (byte) seedA);
        LocalEventManager.register(closeEvent, closeHandler);
    }

    /**
     * Builds five entries under decoded keys: the AdActivity class name, the same suffix used in
     * the event names, CLICK_EVENT_TEMPLATE, the number 1000 and true. A put failure is logged and
     * the partly filled config is still returned.
     */
    private static JSONObject buildActivityListenerConfig() {
        JSONObject config = new JSONObject();
        try {
            config.put(decodeString(284, (byte) (encodedTable[138]), (byte) (seedA + 3)), AdActivity.class.getName());
            config.put(decodeString(50, (byte) (encodedTable[42]), (byte) (seedA + 3)), decodeString(300, (byte) (encodedTable[165]), (byte) (seedA)));
            config.put(decodeString((short) -(encodedTable[17]), (byte) (encodedTable[15]), (byte) (encodedTable[10])), CLICK_EVENT_TEMPLATE);
            config.put(decodeString(308, (byte) (encodedTable[57]), (byte) ((encodedTable[57]) | 0x2f)), 1000);
            config.put(decodeString(271, (byte) (encodedTable[41]), (byte) (seedA + 1)), true);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(105, (byte) (seedA - 3), (byte) -encodedTable[188]), decodeString(28, 50, (byte) -encodedTable[11]) + e + decodeString((short) -encodedTable[144], 87, (byte) (encodedTable[165] - 1)) + e.getLocalizedMessage());
        }
        return config;
    }

    // Returns the first value of the first Bundle found among the activity's intent extras.
    private static Object getFirstBundleValue(Activity activity) {
        // Only the first Bundle-valued extra in keySet order is used, and from it the value under
        // the first key of its keySet array. An empty inner bundle makes toArray()[0] throw; the
        // catch reports it and null is returned.
        try {
            Bundle bundle = activity.getIntent().getExtras();
            if (bundle == null) {
                return null;
            }
            Iterator<String> keys = bundle.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                if (bundle.get(key) instanceof Bundle) {
                    Bundle subBundle = bundle.getBundle(key);
                    return subBundle.get((String) (subBundle.keySet().toArray()[0]));
                }
            }
            return null;
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString(105, (byte) (seedA - 3), (byte) -encodedTable[188]), decodeString((short) encodedTable[57], (byte) (encodedTable[57] | 0x32), (byte) encodedTable[90]), decodeString((short) (encodedTable[68] + 1), (byte) encodedTable[165], (byte) (-encodedTable[158])), e);
        }
        return null;
    }

    // Walks the object's fields (up to depth 7) looking for the ad id and the package data.
    private void collectFields(Object object, int depth, Set<Object> visited) {
        // The walk stops at depth 7, on null, on an object already visited (HashSet equality) and
        // on any Activity.
        if (depth == 7 || object == null || visited.contains(object) || object instanceof Activity) {
            return;
        }
        // The object is marked before descending, so reference cycles end.
        visited.add(object);
        Field[] fields = IntegrationUtils.getFields(object, true);
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                Object value = field.get(object);
                // Package data comes from the first field value for which buildPackageData returns
                // non-null. Later fields are not tried once it is set.
                if (extraJson == null) {
                    extraJson = buildPackageData(value);
                }
                // String fields are only tested for an ad id. Other fields descend one level into
                // a live WeakReference target, or into a value whose class name starts with one of
                // two decoded prefixes.
                if (field.getType().equals(String.class)) {
                    if (adId == null) {
                        String stringValue = (String) field.get(object);
                        if (stringValue != null) {
                            String id = extractIdFromUrl(stringValue);
                            if (id != null) {
                                adId = id;
                            }
                        }
                    }
                } else if (field.get(object) instanceof WeakReference && ((WeakReference) field.get(object)).get() != null) {
                    collectFields(((WeakReference) field.get(object)).get(), depth + 1, visited);
                } else if (field.get(object) != null
                        && (field.get(object).getClass().getName().startsWith(decodeString((short) (encodedTable[112]), (byte) (-encodedTable[274]), (byte) (-encodedTable[56])))
                        || field.get(object).getClass().getName().startsWith(decodeString(109, (byte) (encodedTable[160]), (byte) -(encodedTable[158]))))) {
                    collectFields(field.get(object), depth + 1, visited);
                }
                // Once both are set, each enclosing level hits this same check after its recursive
                // call returns, so the whole walk stops.
                if (adId != null && extraJson != null) {
                    return;
                }
            } catch (IllegalAccessException e) {
                // Only IllegalAccessException is caught here. The error is reported and the loop
                // moves on to the next field.
                IntegrationUtils.sendErrorForIntegration(decodeString(105, (byte) (seedA - 3), (byte) -encodedTable[188]), decodeString(218, 50, (byte) encodedTable[276]), decodeString((short) (encodedTable[68] + 1), (byte) encodedTable[165], (byte) (-encodedTable[158])), e);
            }
        }
    }

    // Decodes an obfuscated string from the delta-encoded table.
    private static String decodeString(int offset, int seed, byte lengthSeed) {
        // Length is 56-lengthSeed and reading starts at index 312-offset; for example, offset 300
        // starts at index 12. The first byte is 119-seed, and each next byte subtracts the
        // following table byte. The result is built with a zero high byte per char and interned.
        int length = 56 - lengthSeed;
        int position = 312 - offset;
        byte[] table = encodedTable;
        byte[] chars = new byte[length];
        int current = 119 - seed;
        int index = 0;
        while (true) {
            {
                final int next = index + 1;
                chars[index] = (byte) (current);
                if (next == chars.length) {
                    String resultString = new String(chars, 0);
                    return resultString.intern();
                }
                current = current + (-table[position++]);
                index = next;
            }
        }
    }

}
