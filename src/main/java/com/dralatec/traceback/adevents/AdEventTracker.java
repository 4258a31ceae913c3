/*
 * Tracks the lifecycle of displayed ads and turns local events into backend events.
 * registerEventListeners routes each local event to a handler method, which updates per-ad state
 * keyed by the ad hash, fills derived fields such as time displayed, advertiser id and ad package,
 * and hands the message to sendEvent. sendEvent lets registered EventProcessors merge extra data,
 * moves integration and iv into a separate options object and dispatches through ActivityProvider.
 * Events whose ad package is not a valid package are cached in storage and later replayed by
 * sendCachedAdEvents, which then purges expired entries.
 */
package com.dralatec.traceback.adevents;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.text.TextUtils;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.Advertising.AdType;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import static com.dralatec.traceback.LocalEventConsts.*;

/**
 * Processes ad events and dispatches them.
 */
public final class AdEventTracker {
    // encoded string table and key used by decode()
    private static final char[] ENCODED_STRINGS = {};
    /**
     * Multiplied by the character index inside decode, so each position of a decoded string is
     * XORed with a different value.
     */
    private static final long STRING_KEY = 7042022313917985491L;

    /**
     * A safe-mode close only synthesizes a display event when it comes more than this many
     * milliseconds after the previous close. For example, a close at 10000 followed by one at
     * 11500 gives 1500, which is not above 2000, so no second display is generated.
     */
    private static final long CLOSED_DEDUPLICATION_THRESHOLD_MS = 2000;

    /**
     * Seven days, that is 604800000 ms, added to an event's timestamp to get the expiry stored
     * with a cached retry event.
     */
    private static final long EXPIRED_CACHED_EVENT_MS = TimeUnit.DAYS.toMillis(7);

    // state related to impressions and time displayed
    private long displayStartTime = System.currentTimeMillis();
    /**
     * Timestamp of the last onAdClosed; starting at 0 means the first safe-mode close passes the
     * deduplication check whenever its timestamp is above 2000.
     */
    private long lastClosedTime = 0;
    /**
     * Ad hashes seen by onAdDisplayed and not yet closed; onAdClosed removes the hash, so the next
     * display of the same ad is sent again.
     */
    private HashSet<String> displayedHashes = new HashSet<String>();
    /**
     * Non-redirect clicks per ad hash, reset to 0 by onAdDisplayed and read by onAdClicked to
     * attach a repeat click count.
     */
    private HashMap<String, Integer> clickCounts = new HashMap<String, Integer>();
    /**
     * Video impressions per ad hash, reset to 0 by onAdDisplayed for ads that are not banner or
     * native, and raised by the video handlers.
     */
    private HashMap<String, Integer> impressionCounts = new HashMap<String, Integer>();
    /**
     * Set to true by onVideoStarted and to false by onAdDisplayed; onVideoCompleted only counts an
     * impression when it is not true, so a start followed by a completion counts once.
     */
    private HashMap<String, Boolean> rewardedFlags = new HashMap<String, Boolean>();

    /**
     * Optional callback for display and close events; every use is behind a null check, so null
     * simply disables the callbacks.
     */
    private AdListener adListener;

    /**
     * Processors given each outgoing event by notifyListeners; this set is accessed only from the
     * two synchronized methods.
     */
    private HashSet<EventProcessor> listeners = new HashSet<>();

    public interface EventProcessor {
        /**
         * An {@link EventProcessor} can attach event data to an ad event.
         *
         * @param jsonObject Ad event data that can be read by the event processor
         * @return Data that is merged into the event, or null to add nothing.
         */
        JSONObject process(JSONObject jsonObject);
    }

    /**
     * Rebuilds a string of the given length from ENCODED_STRINGS starting at offset, XORing each
     * entry with the index times STRING_KEY and with key, then narrowing to a char. At index 0 the
     * multiplied term is zero, so the first character is just the table entry XOR key.
     */
    private static String decode(char key, int offset, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (ENCODED_STRINGS[offset + i] ^ i * STRING_KEY ^ key);
        }
        return new String(chars);
    }

    /**
     * Registers the event listeners with the Local Event system for receiving ad events.
     * @param context Application context for Android services
     */
    public void registerEventListeners(Context context) {
        // Each registration forwards the local event's message to the matching handler below,
        // ignoring the extra args; handlers change the message in place before it is dispatched.
        EventUtils.registerLocalEvent(context, EVENT_START_DISPLAY_TIMER, new LocalEvent() {
            @Override
            public void onEvent(JSONObject message, Object... args) {
                resetDisplayTimer();
            }
        });

        EventUtils.registerLocalEvent(context, EVENT_AD_DISPLAYED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject message, Object... args) {
                onAdDisplayed(message);
            }
        });

        EventUtils.registerLocalEvent(context, EVENT_AD_DISPLAYED_CANCEL, new LocalEvent() {
            @Override
            public void onEvent(JSONObject message, Object... args) {
                onAdDisplayedCancel(message);
            }
        });

        EventUtils.registerLocalEvent(context, EVENT_IMP_EXTRA, new LocalEvent() {
            @Override
            public void onEvent(JSONObject message, Object... args) {
                onImpressionExtra(message);
            }
        });

        EventUtils.registerLocalEvent(context, EVENT_AD_CREDITED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject message, Object... args) {
                onAdCredited(message);
            }
        });

        EventUtils.registerLocalEvent(context, EVENT_AD_REWARDED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject message, Object... args) {
                onAdRewarded(message);
            }
        });

        EventUtils.registerLocalEvent(context, EVENT_AD_CLICKED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject message, Object... args) {
                onAdClicked(message);
            }
        });

        EventUtils.registerLocalEvent(context, EVENT_AD_COLLAPSED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject message, Object... args) {
                onAdCollapsed(message);
            }
        });

        EventUtils.registerLocalEvent(context, EVENT_AD_EXPANDED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject message, Object... args) {
                onAdExpanded(message);
            }
        });

        EventUtils.registerLocalEvent(context, EVENT_I_CLICKED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject message, Object... args) {
                onUserClicked(message);
            }
        });

        EventUtils.registerLocalEvent(context, EVENT_CLICK_EXTRA, new LocalEvent() {
            @Override
            public void onEvent(JSONObject message, Object... args) {
                onClickExtra(message);
            }
        });

        EventUtils.registerLocalEvent(context, EVENT_AD_CLOSED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject message, Object... args) {
                onAdClosed(message);
            }
        });

        EventUtils.registerLocalEvent(context, EVENT_VIDEO_STARTED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject message, Object... args) {
                onVideoStarted(message);
            }
        });

        EventUtils.registerLocalEvent(context, EVENT_VIDEO_SKIPPED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject message, Object... args) {
                onVideoSkipped(message);
            }
        });

        EventUtils.registerLocalEvent(context, EVENT_VIDEO_COMPLETED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject message, Object... args) {
                onVideoCompleted(message);
            }
        });

        EventUtils.registerLocalEvent(context, EVENT_BROWSER_DISPLAYED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject message, Object... args) {
                onBrowserDisplayed(message);
            }
        });

        EventUtils.registerLocalEvent(context, EVENT_BROWSER_CLICKED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject message, Object... args) {
                onBrowserClicked(message);
            }
        });

        EventUtils.registerLocalEvent(context, EVENT_BROWSER_CLOSED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject message, Object... args) {
                onBrowserClosed(message);
            }
        });
    }

    public void setAdListener(AdListener listener) {
        // Replaces any previous listener; passing null turns off the adDisplayed and adClosed
        // callbacks.
        adListener = listener;
    }

    /**
     * Add an {@link EventProcessor} that processes ad events for the purpose of attaching more
     * data to be sent to the backend.
     */
    public synchronized void addListener(EventProcessor listener) {
        // Synchronized with notifyListeners so the set is not changed while an event is being
        // processed; adding the same processor twice has no effect because it is a HashSet.
        listeners.add(listener);
    }

    /**
     * Reset the displayed time of the ad.
     */
    public void resetDisplayTimer() {
        // Later time-displayed values are measured from this moment, so calling it restarts the
        // measurement for the next event.
        displayStartTime = System.currentTimeMillis();
    }

    /**
     * Called when an ad is displayed.
     */
    public void onAdDisplayed(JSONObject message) {
        // A missing hash becomes the empty string, so all hashless ads share one entry in the
        // state maps.
        String adHash = message.optString(EVENT_KEY_AD_HASH, "");
        boolean forceSend = message.optBoolean(EVENT_KEY_FORCE_SEND_EVENT);
        // The force-send flag and any time displayed sent by the caller are removed so neither
        // reaches the backend with the display event.
        message.remove(EVENT_KEY_FORCE_SEND_EVENT);
        message.remove(EVENT_KEY_TIME_DISPLAYED);

        int type = message.optInt(EVENT_KEY_AD_TYPE);

        // Banner and native ads pass every time, counting each display, while other types pass
        // only when forced or when the hash is not already marked as displayed since its last
        // close.
        if (forceSend || !displayedHashes.contains(adHash) ||
                (AdType.fromInt(type) == AdType.BANNER ||
                        AdType.fromInt(type) == AdType.NATIVE ||
                        AdType.fromInt(type) == AdType.NATIVE_HTML)) {
            // A new display starts click counting from zero, so the next non-redirect click counts
            // as the first.
            clickCounts.put(adHash, 0);
            if (AdType.fromInt(type) != AdType.BANNER &&
                    AdType.fromInt(type) != AdType.NATIVE &&
                    AdType.fromInt(type) != AdType.NATIVE_HTML) {
                // For full-screen types the display clock restarts at the event's own timestamp,
                // falling back to now, and impression and rewarded state are reset; banner and
                // native ads keep the previous clock.
                displayStartTime = message.optLong(EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
                impressionCounts.put(adHash, 0);
                rewardedFlags.put(adHash, false);
            }

            // Marked as displayed even when sending is suppressed below, so a later safe-mode
            // click or close does not synthesize another display.
            displayedHashes.add(adHash);

            // The mere presence of the do-not-send key suppresses the callback and the event,
            // while the state updates above still happen.
            if (!message.has(EVENT_KEY_DO_NOT_SEND_EVENT)) {
                if (adListener != null) {
                    adListener.adDisplayed(message.optString(EVENT_KEY_INTEGRATION), AdType.fromInt(type));
                }
                resolveAdvertiserId(message);
                sendEvent(decode('\ub655', 54, 12).intern(), message);
            }
        }
    }

    /**
     * Called when a previously generated ad displayed event is cancelled.
     */
    public void onAdDisplayedCancel(JSONObject message) {
        // Forwarded as is, with no state change and no derived fields.
        sendEvent(decode('\0', 66, 19).intern(), message);
    }

    /**
     * Called when an extra impression event is received.
     */
    public void onImpressionExtra(JSONObject message) {
        // The time displayed and advertiser id are filled in before the timestamp shift so they
        // use the original timestamp.
        recordTimeDisplayed(message);
        resolveAdvertiserId(message);

        try {
            if (message.has(EVENT_KEY_TIMESTAMP)) {
                // The timestamp is moved 5 ms later, matching the 5 ms delay below, which places
                // this event after one sent with the same original timestamp.
                message.put(EVENT_KEY_TIMESTAMP, message.optLong(EVENT_KEY_TIMESTAMP) + 5);
            }
        } catch (JSONException e) {
            // A failed put only logs; the event is still scheduled below with its timestamp
            // unchanged.
            LogUtils.LogError(decode('\0', 0, 15).intern(), decode('\u3d55', 85, 23).intern(), e);
        }

        // Handler with no looper argument binds to the calling thread's looper, so the send runs
        // on that thread 5 ms later with the already modified message.
        new Handler().postDelayed(new SafeRunnable() {
            private static final long EVENT_NAME_KEY = 5870853805209141765L;

            @Override
            public void safeRun() {
                // The first four decoded characters act as a key: each later character is XORed
                // with one of them chosen by its index modulo 4 and with its offset times
                // EVENT_NAME_KEY, and only the characters after those four form the event name.
                char[] eventName = CharDecoder.decode(EVENT_NAME_KEY, "".toCharArray());
                for (int i = 4; i < eventName.length; i++) {
                    eventName[i] = (char) (eventName[i] ^ eventName[i % 4] ^ (i - 4) * EVENT_NAME_KEY);
                }
                sendEvent(new String(eventName, 4, eventName.length - 4).intern(), message);
            }
        }, 5);
    }

    /**
     * Called when an ad is credited to the user.
     */
    public void onAdCredited(JSONObject message) {
        // Forwarded without state changes or derived fields.
        sendEvent(decode('\0', 108, 11).intern(), message);
    }

    /**
     * Called when an ad is rewarded to the user.
     */
    public void onAdRewarded(JSONObject message) {
        // Only the time displayed is derived; the advertiser id is not resolved for this event.
        recordTimeDisplayed(message);
        sendEvent(decode('\0', 119, 11).intern(), message);
    }

    /**
     * Called to handle the extra click event.
     */
    public void onClickExtra(JSONObject message) {
        // Runs before the type check, so the package is filled in and checked even when the ad
        // type is missing.
        resolveAdPackage(message);

        // in case the time displayed field is missing
        try {
            // getInt throws when the ad type is missing, which skips filling the time displayed
            // and only logs; the event is still sent.
            AdType type = AdType.fromInt(message.getInt(EVENT_KEY_AD_TYPE));
            boolean isBannerOrNative = type == AdType.BANNER || type == AdType.NATIVE ||
                    type == AdType.NATIVE_HTML;
            if (!message.has(EVENT_KEY_TIME_DISPLAYED) && !isBannerOrNative) {
                // Time displayed is the event timestamp minus displayStartTime; for example 50000
                // minus 20000 gives 30000.
                message.put(EVENT_KEY_TIME_DISPLAYED,
                        message.optLong(EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStartTime);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode('\0', 0, 15).intern(), decode('\0', 130, 50).intern());
        }

        sendEvent(decode('\u6c4b', 180, 11).intern(), message);
    }

    /**
     * Called when an ad is clicked.
     */
    public void onAdClicked(JSONObject message) {
        // The copy is taken before any field is added, so a synthesized display event below sees
        // the message as it arrived.
        JSONObject copyMessage = EventUtils.cloneObject(message);

        String adHash = message.optString(EVENT_KEY_AD_HASH, "");

        // Redirect clicks leave the click count alone and are sent under the same name
        // onClickExtra uses.
        boolean isRedirect = message.optBoolean(EVENT_KEY_IS_REDIRECT);
        if (!isRedirect) {
            Integer clickCount = clickCounts.get(adHash);
            // A missing entry counts as 0, so a click without a prior display still counts as 1.
            clickCounts.put(adHash, (clickCount == null ? 0 : clickCount) + 1);
        }

        resolveAdvertiserId(message);
        resolveAdPackage(message);

        // Starts true so that when the ad type cannot be read, the safe-mode display below is not
        // generated.
        boolean isBannerOrNative = true;

        // in case the adDisplay time is missing
        try {
            AdType type = AdType.fromInt(message.getInt(EVENT_KEY_AD_TYPE));
            isBannerOrNative = type == AdType.BANNER || type == AdType.NATIVE ||
                    type == AdType.NATIVE_HTML;

            if (!message.has(EVENT_KEY_TIME_DISPLAYED) && !isBannerOrNative) {
                message.put(EVENT_KEY_TIME_DISPLAYED,
                        message.optLong(
                                EVENT_KEY_TIMESTAMP,
                                System.currentTimeMillis())
                                - displayStartTime);
            }

            if (!isRedirect) {
                // Only repeat clicks get the count attached; a second click after one display
                // writes 2.
                if (clickCounts.get(adHash) > 1) {
                    message.put(decode('\0', 191, 8).intern(), clickCounts.get(adHash));
                }
            }

        } catch (JSONException e) {
            LogUtils.LogError(decode('\0', 0, 15).intern(), decode('\u3670', 199, 49).intern());
        }

        // Click events should also trigger an impression event if the ad was somehow displayed without calling the display method
        if (message.optBoolean(EVENT_KEY_USE_SAFE_MODE)) {
            if (!isBannerOrNative) {
                if (!displayedHashes.contains(adHash)) {
                    // Uses the unmodified copy so the display event is built from the original
                    // click fields, and it is dispatched before the click event itself.
                    onAdDisplayed(copyMessage);
                }
            }
        }

        // Non-redirect clicks are sent under their own event name.
        sendEvent(isRedirect ? decode('\u6c4b', 180, 11).intern() : decode('\0', 248, 10).intern(), message);
    }

    /**
     * Called when an ad is collapsed.
     */
    public void onAdCollapsed(JSONObject message) {
        // in case the time displayed field is missing
        try {
            // Same pattern as onClickExtra: a missing ad type throws, skips the time displayed,
            // logs, and the event is still sent.
            AdType type = AdType.fromInt(message.getInt(EVENT_KEY_AD_TYPE));
            boolean isBannerOrNative = type == AdType.BANNER || type == AdType.NATIVE ||
                    type == AdType.NATIVE_HTML;
            if (!message.has(EVENT_KEY_TIME_DISPLAYED) && !isBannerOrNative) {
                message.put(EVENT_KEY_TIME_DISPLAYED,
                        message.optLong(
                                EVENT_KEY_TIMESTAMP,
                                System.currentTimeMillis()) - displayStartTime);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode('\0', 0, 15).intern(), decode('\ued53', 258, 51).intern());
        }
        // Sent with no advertiser id or ad package resolution.
        sendEvent(decode('\0', 309, 12).intern(), message);
    }


    /**
     * Called when an ad is expanded.
     */
    public void onAdExpanded(JSONObject message) {
        // in case the time displayed field is missing
        try {
            // Fills the time displayed only for types other than banner and native, using the
            // current display clock.
            AdType type = AdType.fromInt(message.getInt(EVENT_KEY_AD_TYPE));
            boolean isBannerOrNative = type == AdType.BANNER || type == AdType.NATIVE ||
                    type == AdType.NATIVE_HTML;
            if (!message.has(EVENT_KEY_TIME_DISPLAYED) && !isBannerOrNative) {
                message.put(EVENT_KEY_TIME_DISPLAYED,
                        message.optLong(
                                EVENT_KEY_TIMESTAMP,
                                System.currentTimeMillis()) - displayStartTime);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode('\0', 0, 15).intern(), decode('\u1923', 321, 50).intern());
        }
        // Sent with no further state changes.
        sendEvent(decode('\0', 371, 11).intern(), message);
    }

    /**
     * Handle a user click event.
     */
    public void onUserClicked(JSONObject message) {
        // in case the time displayed field is missing
        try {
            // Identical derivation to onAdCollapsed; a missing ad type only logs.
            AdType type = AdType.fromInt(message.getInt(EVENT_KEY_AD_TYPE));
            boolean isBannerOrNative = type == AdType.BANNER || type == AdType.NATIVE ||
                    type == AdType.NATIVE_HTML;
            if (!message.has(EVENT_KEY_TIME_DISPLAYED) && !isBannerOrNative) {
                message.put(EVENT_KEY_TIME_DISPLAYED,
                        message.optLong(
                                EVENT_KEY_TIMESTAMP,
                                System.currentTimeMillis()) - displayStartTime);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode('\0', 0, 15).intern(), decode('\0', 382, 48).intern());
        }

        // Unlike onAdClicked, this does not touch click counts or safe-mode handling.
        sendEvent(decode('\ua3fd', 430, 9).intern(), message);
    }

    /**
     * Fills in the ad package of the event and checks whether it is a valid package.
     */
    private static void resolveAdPackage(JSONObject message) {
        // generate the adPackage name
        if (!message.has(EVENT_KEY_AD_PACKAGE) && message.has(EVENT_KEY_CLICK_URL)) {
            // Derives the package from the click URL only when no ad package was supplied, so a
            // caller-supplied value is kept.
            try {
                message.put(EVENT_KEY_AD_PACKAGE,
                        EventUtils.extractPackageName(message.optString(EVENT_KEY_CLICK_URL)));
            } catch (JSONException e) {
                LogUtils.LogError(decode('\0', 0, 15).intern(),
                        decode('\0', 439, 35).intern() + e.getLocalizedMessage());
            }
        }

        // If there is no adPackage, the advertiserId is used when it is a package name
        String adPackage = message.optString(EVENT_KEY_AD_PACKAGE, null);

        // When no package could be found, an advertiser id is used only if its type marks it as a
        // package name.
        if (TextUtils.isEmpty(adPackage)) {
            if (message.optInt(EVENT_KEY_ADVERTISER_ID_TYPE, -1) == Advertising.AdvertiserIdType.PACKAGE_NAME.getValue()) {
                adPackage = message.optString(EVENT_KEY_ADVERTISER_ID);
            }
        }

        // An empty result leaves the message without the validity flag and caches nothing.
        if (!TextUtils.isEmpty(adPackage)) {
            // Check if the adPackage name value is a valid package
            if (ActivityProvider.getInstance().isValidPackage(adPackage)) {
                // Valid packages get a flag set on the message instead of being cached.
                try {
                    // The flag is only ever set to true; invalid packages leave it absent.
                    message.put(decode('\u36a1', 474, 9).intern(), true);
                } catch (JSONException e) {
                    LogUtils.LogError(decode('\0', 0, 15).intern(),
                            decode('\0', 483, 38).intern() + e.getLocalizedMessage());
                }
            } else {
                // Save for a later retry
                cacheEventForRetry(adPackage, message);
            }
        }
    }

    /**
     * Fills in the advertiser id of the event from its urls.
     */
    private static void resolveAdvertiserId(JSONObject message) {
        // generate the advertiserId if it was not set
        if (!message.has(EVENT_KEY_ADVERTISER_ID)) {
            try {
                String advertiserId;
                // The final URL is preferred, and the destination URL is used only when it is
                // empty.
                String url = message.optString(EVENT_KEY_FINAL_URL);
                if (TextUtils.isEmpty(url)) {
                    url = message.optString(EVENT_KEY_DESTINATION_URL);
                }
                // Extractors are tried in order: package name, then extractAmazonId, then domain;
                // the first non-empty result is stored with its matching id type, and if all are
                // empty nothing is added.
                advertiserId = EventUtils.extractPackageName(url);
                if (!TextUtils.isEmpty(advertiserId)) {
                    message.put(EVENT_KEY_ADVERTISER_ID, advertiserId);
                    message.put(EVENT_KEY_ADVERTISER_ID_TYPE,
                            Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
                } else {
                    advertiserId = EventUtils.extractAmazonId(url);
                    if (!TextUtils.isEmpty(advertiserId)) {
                        message.put(EVENT_KEY_ADVERTISER_ID, advertiserId);
                        message.put(EVENT_KEY_ADVERTISER_ID_TYPE,
                                Advertising.AdvertiserIdType.AMAZON_ID.getValue());
                    } else {
                        advertiserId = EventUtils.extractDomain(url);
                        if (!TextUtils.isEmpty(advertiserId)) {
                            message.put(EVENT_KEY_ADVERTISER_ID, advertiserId);
                            message.put(EVENT_KEY_ADVERTISER_ID_TYPE,
                                    Advertising.AdvertiserIdType.DOMAIN.getValue());
                        }
                    }
                }
            } catch (JSONException e) {
                LogUtils.LogError(decode('\0', 0, 15).intern(), decode('\0', 521, 33).intern(), e);
            }
        }
    }

    /**
     * Stores a copy, so the message being sent keeps its timestamp and fields.
     */
    private static void cacheEventForRetry(String adPackage, JSONObject message) {
        // A later event for the same package is stored under the same key.
        JSONObject messageCopy = EventUtils.cloneObject(message);

        // store an expiry time so that cached events can be purged later
        Long expiration = messageCopy.optLong(EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) + EXPIRED_CACHED_EVENT_MS;
        try {
            messageCopy.put(decode('\0', 554, 9).intern(), expiration);
            messageCopy.put(decode('\u9d98', 563, 3).intern(), messageCopy.optLong(EVENT_KEY_TIMESTAMP, System.currentTimeMillis()));
        } catch (JSONException e) {
            LogUtils.LogError(decode('\0', 0, 15).intern(), decode('\ub958', 566, 38).intern() + e.getLocalizedMessage());
        }
        // The timestamp is dropped from the cached copy; sendCachedAdEvents later recovers it by
        // subtracting seven days from the expiry.
        messageCopy.remove(EVENT_KEY_TIMESTAMP);

        ActivityProvider.getInstance().getStorage().put(toCacheKey(adPackage), messageCopy.toString());
    }

    /**
     * Called when an Ad is closed. In safe mode a displayed event is generated first
     * if the ad was not marked as displayed.
     */
    public void onAdClosed(JSONObject message) {
        String adHash = message.optString(EVENT_KEY_AD_HASH, "");

        boolean useSafeMode = message.optBoolean(EVENT_KEY_USE_SAFE_MODE);

        // In safe mode an ad that is closed without having been marked displayed gets a display
        // event first, unless the close comes within the deduplication window of the previous
        // close.
        if (useSafeMode && !displayedHashes.contains(adHash)) {
            long timestamp = message.optLong(EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
            if (timestamp - lastClosedTime > CLOSED_DEDUPLICATION_THRESHOLD_MS) {
                // A clone is passed because onAdDisplayed removes fields from its message.
                onAdDisplayed(EventUtils.cloneObject(message));
            }
        }

        // Runs after the possible synthesized display, which for full-screen types resets
        // displayStartTime to this close's timestamp.
        recordTimeDisplayed(message);
        resolveAdvertiserId(message);

        if (adListener != null) {
            adListener.adClosed(message.optString(EVENT_KEY_INTEGRATION),
                    AdType.fromInt(message.optInt(EVENT_KEY_AD_TYPE)));
        }
        // Dispatched before the hash is removed and the close time recorded.
        sendEvent(decode('\u5f8b', 604, 9).intern(), message);
        // Removing the hash lets the next display of the same ad pass onAdDisplayed's check.
        displayedHashes.remove(adHash);
        // Stored for the deduplication check of the next safe-mode close.
        lastClosedTime = message.optLong(EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
    }

    /**
     * Called with Video ad is started.
     */
    public void onVideoStarted(JSONObject message) {
        String adHash = message.optString(EVENT_KEY_AD_HASH, "");
        // Marks the impression as already counted so onVideoCompleted will not count it again.
        rewardedFlags.put(adHash, true);

        Integer impressionCount = impressionCounts.get(adHash);
        // A missing count is treated as 0; the first start of a fresh display gives 1.
        impressionCounts.put(
                adHash,
                (impressionCount != null ? impressionCount : 0) + 1);

        impressionCount = impressionCounts.get(adHash);
        // The count is written only from the second impression on.
        if ((impressionCount != null ? impressionCount : 0) > 1) {
            putImpressionCount(message);
        }

        recordTimeDisplayed(message);
        sendEvent(decode('\0', 613, 13).intern(), message);
    }

    /**
     * Called when video ad is skipped before finishing.
     */
    public void onVideoSkipped(JSONObject message) {
        String adHash = message.optString(EVENT_KEY_AD_HASH, "");

        // A skip does not add an impression; it only reports the count when it is above 1.
        Integer impressionCount = impressionCounts.get(adHash);
        if ((impressionCount != null ? impressionCount : 0) > 1) {
            putImpressionCount(message);
        }

        recordTimeDisplayed(message);
        sendEvent(decode('\u2648', 626, 13).intern(), message);
    }

    /**
     * Called when a video is 100% watched.
     */
    public void onVideoCompleted(JSONObject message) {
        String adHash = message.optString(EVENT_KEY_AD_HASH, "");

        // A null or false flag means no start was seen since the last display, so the completion
        // itself counts as the impression; after a start the count stays as it was.
        if (rewardedFlags.get(adHash) == null || !rewardedFlags.get(adHash)) {
            Integer impressionCount = impressionCounts.get(adHash);
            impressionCounts.put(
                    adHash,
                    (impressionCount != null ? impressionCount : 0) + 1);

        }

        // Reread because the branch above may have changed it.
        Integer impressionCount = impressionCounts.get(adHash);
        if ((impressionCount != null ? impressionCount : 0) > 1) {
            putImpressionCount(message);
        }

        recordTimeDisplayed(message);
        resolveAdvertiserId(message);
        sendEvent(decode('\ub0ba', 639, 15).intern(), message);
    }

    /**
     * Called when a browser is displayed.
     */
    public void onBrowserDisplayed(JSONObject message) {
        // Forwarded without state changes.
        sendEvent(decode('\0', 654, 13).intern(), message);
    }

    /**
     * Called when a browser is clicked.
     */
    public void onBrowserClicked(JSONObject message) {
        // Resolves and checks the package like a click, so an unrecognized package is cached for
        // retry.
        resolveAdPackage(message);
        sendEvent(decode('\0', 667, 11).intern(), message);
    }

    /**
     * Called when a browser is closed.
     */
    public void onBrowserClosed(JSONObject message) {
        // Forwarded without state changes.
        sendEvent(decode('\u39c7', 678, 10).intern(), message);
    }

    private static String toCacheKey(String adPackage) {
        // Every cached retry key starts with the same decoded prefix followed by the package name.
        return decode('\u0142', 890, 19).intern() + adPackage;
    }

    /**
     * Updates timeDisplayed field of the message being sent using the timestamp field and the displayStartTime.
     */
    private void recordTimeDisplayed(JSONObject message) {
        try {
            // Only set here for ads that are neither banner nor native.
            if (!message.has(EVENT_KEY_TIME_DISPLAYED)) {
                // Missing ad type throws here and is only logged, leaving the message without a
                // time displayed.
                AdType type = AdType.fromInt(message.getInt(EVENT_KEY_AD_TYPE));
                // Banner and native ads get no time displayed from this method.
                if (type != AdType.BANNER && type != AdType.NATIVE &&
                        type != AdType.NATIVE_HTML) {
                    message.put(EVENT_KEY_TIME_DISPLAYED,
                            message.optLong(
                                    EVENT_KEY_TIMESTAMP,
                                    System.currentTimeMillis()) - displayStartTime);
                }
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode('\0', 0, 15).intern(), decode('\ufe1a', 867, 13).intern() + EVENT_KEY_TIME_DISPLAYED +
                    decode('\u9f16', 880, 10).intern() + e.getLocalizedMessage());
        }
    }

    /**
     * Writes the impression count of the ad into the event.
     */
    private void putImpressionCount(JSONObject message) {
        String adHash = message.optString(EVENT_KEY_AD_HASH, "");
        try {
            Integer impressionCount = impressionCounts.get(adHash);
            // A missing entry is written as 0.
            message.put(
                    decode('\0', 688, 7).intern(), impressionCount != null ? impressionCount : 0);
        } catch (JSONException ex) {
            LogUtils.LogError(decode('\0', 0, 15).intern(), decode('\0', 695, 30).intern() + ex.getLocalizedMessage());
        }
    }

    /**
     * Sends the cached events of the given packages, removing them from the cache,
     * and then purges expired entries.
     */
    public void sendCachedAdEvents(List<ApplicationInfo> packages) {
        // Reads cached entries once; packages not found in this map are skipped even if stored
        // later.
        Map<String, String> cachedEvents = ActivityProvider.getInstance().getStorage()
                .getEntries(toCacheKey(decode('\0', 725, 1).intern()));

        for (ApplicationInfo meta : packages) {
            if (cachedEvents.containsKey(toCacheKey(meta.packageName))) {
                String encodedEvent = cachedEvents.get(toCacheKey(meta.packageName));
                // The entry is removed before parsing, so a malformed entry is dropped after one
                // attempt.
                ActivityProvider.getInstance().getStorage().remove(toCacheKey(meta.packageName));
                long firstInstallTime = ActivityProvider.getInstance().getFirstInstallTime(meta.packageName);

                try {
                    JSONObject event = new JSONObject(encodedEvent);

                    // With a known install time the elapsed value is install time minus the
                    // original event time, recovered as expiry minus seven days; a click at
                    // 1000000 and an install at 61000000 give 60000000. Otherwise the current time
                    // is used in place of the install time.
                    if (firstInstallTime > 0) {
                        event.put(decode('\u5673', 726, 14).intern(),
                                firstInstallTime - (event.getLong(decode('\0', 554, 9).intern()) - EXPIRED_CACHED_EVENT_MS));
                    } else {
                        event.put(decode('\ue119', 740, 15).intern(),
                                System.currentTimeMillis() - (event.getLong(decode('\0', 554, 9).intern()) - EXPIRED_CACHED_EVENT_MS));
                    }

                    // The expiry is dropped before sending.
                    event.remove(decode('\0', 554, 9).intern());
                    sendEvent(decode('\0', 854, 13).intern(), event);
                } catch (JSONException e) {
                    LogUtils.LogError(decode('\0', 0, 15).intern(), decode('\0', 755, 49).intern() + e.getLocalizedMessage());
                }
            }
        }

        // Runs after the replay, so entries already sent are no longer present when expiry is
        // checked.
        purgeExpiredEntries();
    }

    private static void purgeExpiredEntries() {
        // Reads the storage again, so entries removed by the replay are no longer listed.
        Map<String, String> cachedEvents = ActivityProvider.getInstance().getStorage()
                .getEntries(toCacheKey(decode('\0', 725, 1).intern()));

        for (String key : cachedEvents.keySet()) {
            try {
                JSONObject event = new JSONObject(cachedEvents.get(key));
                // optLong returns 0 when the expiry is missing, so such entries are always past
                // expiry and removed.
                if (System.currentTimeMillis() > event.optLong(decode('\0', 554, 9).intern())) {
                    ActivityProvider.getInstance().getStorage().remove(key);
                }
            } catch (JSONException e) {
                // An entry that cannot be parsed is logged and left in storage.
                LogUtils.LogError(decode('\0', 0, 15).intern(), decode('\0', 804, 50).intern() + e.getLocalizedMessage());
            }
        }
    }

    // HELPER METHODS
    private void sendEvent(String eventName, JSONObject parameters) {
        // An empty or missing hash is removed instead of being sent as an empty string.
        if (parameters.optString(EVENT_KEY_AD_HASH, "").equals("")) {
            parameters.remove(EVENT_KEY_AD_HASH);
        }

        // Removing the safe-mode flag here means handlers must read it before calling this method.
        boolean useSafeMode = false;
        useSafeMode = parameters.optBoolean(EVENT_KEY_USE_SAFE_MODE, useSafeMode);
        parameters.remove(EVENT_KEY_USE_SAFE_MODE);

        // Allow event listeners to modify event before the event is sent to the backend.
        notifyListeners(parameters);

        try {
            // Integration and iv are moved out of the event parameters into the options object, so
            // processors still see them but the dispatched parameters do not.
            JSONObject options = new JSONObject();
            Object integration = parameters.remove(EVENT_KEY_INTEGRATION);
            Object iv = parameters.remove(EVENT_KEY_IV);
            options.put(EVENT_KEY_INTEGRATION, integration);
            options.put(EVENT_KEY_IV, iv);

            // Parameters are passed after all in-place edits; this is the single dispatch point
            // for every event in this class.
            ActivityProvider.getInstance().dispatch(eventName, parameters, options);
        } catch (JSONException e) {
            LogUtils.LogError(decode('\0', 0, 15).intern(), decode('\u894f', 15, 39).intern() + eventName);
        }
    }

    /**
     * Process integration event data.
     *
     * @param parameters Integration event data
     */
    private synchronized void notifyListeners(JSONObject parameters) {
        // Processors run in HashSet iteration order, which is unspecified, and each sees data
        // merged in by the processors before it because results are merged into the same object.
        Iterator<EventProcessor> listenerIterator = listeners.iterator();
        while (listenerIterator.hasNext()) {
            EventProcessor listener = listenerIterator.next();
            JSONObject result = listener.process(parameters);
            // A null result adds nothing, as the interface documents.
            if (result != null) {
                EventUtils.mergeInto(parameters, result);
            }
        }
    }
}
