/*
 * Watches Unity Ads playback and turns its callbacks and the app's local ad events into enriched
 * ad-lifecycle events. initialize records a placement ID, registers activity extras, and installs
 * a one-shot frame listener that wraps Unity's current WebViewApp and replaces the Unity Ads
 * listener with a forwarding wrapper. Local display, extra-impression, click, video-completed and
 * close events update shared per-ad flags and fields, and then post outgoing events through
 * addAdFields. A display is reported only after both the display event and onUnityAdsStart have
 * arrived, in either order. Impression data is posted at most once per ad, and it is held back
 * until the ad is displayed.
 */
package com.dralatec.traceback.integrations.unityads;

import android.content.Context;
import android.text.TextUtils;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.OnValueReceivedListener;
import com.dralatec.traceback.TracebackListener;
import com.dralatec.traceback.adevents.TrackingManager;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.adunit.AdUnitActivity;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;
import com.unity3d.ads.properties.ClientProperties;
import com.unity3d.ads.webview.WebViewApp;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The per-ad fields below are written by the local-event callbacks and by the listener wrapper's
 * onUnityAdsStart, so every path sees and changes the same state.
 */
class UnityAdsIntegration implements TracebackListener {

    /**
     * Read and written only through the synchronized setPlacementId and getPlacementId, so a null
     * or empty value can never replace one that is already stored.
     */
    private String placementId;
    /**
     * Set on each onUnityAdsStart and added to every outgoing event by addAdFields; it stays null
     * until the first start callback.
     */
    private String currentPlacement;
    /**
     * Chosen again on each onUnityAdsStart from adTypesByPlacement, with VIDEO when the placement
     * has no entry; addAdFields reports null before the first start.
     */
    private Advertising.AdType adType;
    /**
     * Raw map from placement string to Advertising.AdType, filled by parseConfig; a repeated
     * placement in the config overwrites the earlier entry.
     */
    private HashMap adTypesByPlacement = new HashMap();

    //
    // This flag is set to true when the ad displayed event is received
    // The flag is reset to false right before an ad is displayed (in onAdDisplayed)
    // Since the unity-ads callback onUnityAdsStart might be called before or after onAdDisplayed is called
    //
    boolean canTrackDisplay;

    //
    // This flag is set to true when the unity-ads callback onUnityAdsStart is received
    // When the ad displayed event arrives and this flag is true, onAdDisplayed is called (and the flag is reset there)
    //
    boolean adStarted;
    /**
     * True from onAdDisplayed until the close event; it gates video-completed posting and decides
     * whether handleImpression posts data now or caches it.
     */
    boolean adDisplayed;

    /**
     * Cleared by every display event and set when handleImpression posts, so each displayed ad
     * gets at most one EVENT_IMP_EXTRA.
     */
    boolean impressionSent;

    /**
     * Payload of the latest display event; onAdDisplayed builds the displayed event from it and
     * reads the ad hash from it.
     */
    JSONObject adData;
    /**
     * Impression data last posted, minus its timestamp, merged into the click, completion and
     * close events of the same ad; each new display event resets it to null.
     */
    JSONObject extraData;

    /**
     * Fetched from ClientProperties on the first onAdDisplayed and then reused, so events sent
     * before any display carry no game ID.
     */
    private String gameId;
    /**
     * Set only by parseConfig; when it is non-empty, onAdDisplayed also builds a package-based
     * impression for the ad.
     */
    private String adPackage;
    /**
     * Impression data that arrived while no ad was displayed; a later arrival replaces it, so only
     * the newest is flushed by onAdDisplayed.
     */
    private JSONObject pendingImpression;

    /**
     * The order matters: the placement is set before getAdExtras runs so that the first activity
     * extras carry it. The frame listener must exist before ads play, because it is what installs
     * the wrappers that make onUnityAdsStart observable.
     */
    @Override
    public void initialize(Context context) {

        // initial placement ID
        setPlacementId(decodeString(stringData[29], stringData[43], (short) 208));

        // wait for web app and scan javascript for placement ID
        setPlacementId(IntegrationUtils.getWebViewJs(
                decodeString(2455, stringData[296], (short) 131),
                decodeString(2469, stringData[275], (short) (decodeKey & 0x3c7)),
                new OnValueReceivedListener()
                {
                    @Override
                    public void onValueReceived(String script, String value)
                    {
                        // getAdExtras captures the placement when it is called, so the activity
                        // listener is set up again here to carry the value scanned from the web
                        // view.
                        setPlacementId(value);
                        IntegrationUtils.setupActivityListener(getAdExtras());
                    }
                }));

        // Uses whatever placement is known now; the web-view callback above repeats this once a
        // scanned value arrives.
        IntegrationUtils.setupActivityListener(getAdExtras());

        // use the frame listener to wrap unity's listener
        TrackingManager.addFrameListener(new FrameListener()
        {
            // Runs on every frame change until Unity's WebViewApp exists; after that it wraps the
            // app once, wraps the listener, and unregisters itself so the work is never repeated.
            @Override
            public void onFrameChanged()
            {
                WebViewApp app = WebViewApp.getCurrentApp();
                if (app != null) {
                    // The instanceof check keeps an app that is already wrapped from being wrapped
                    // a second time.
                    if (!(app instanceof WebViewAppWrapper)) {
                        WebViewApp.setCurrentApp(new WebViewAppWrapper(UnityAdsIntegration.this, app));
                    }
                    wrapListener();
                    TrackingManager.removeFrameListener(this);
                }
            }
        });

        // ad displayed
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED + decodeString(2471, stringData[1001], (short) 2826) + decodeString(2452, stringData[58], (short) 106), new LocalEvent()
        {
            // Handles the case where onUnityAdsStart came first. If adStarted is already true, the
            // display is reported here; otherwise canTrackDisplay lets the later start callback
            // report it. Resetting impressionSent and extraData first starts a fresh impression
            // cycle for this ad.
            @Override
            public void onEvent(JSONObject data, Object... args)
            {
                adData = IntegrationUtils.copyJSONObject(data);
                impressionSent = false;
                extraData = null;

                // The app may have replaced the Unity Ads listener after the frame listener ran,
                // so the wrapper is reinstalled; wrapListener does nothing when the current
                // listener is already wrapped.
                wrapListener();
                canTrackDisplay = true;
                if(adStarted)
                    onAdDisplayed();
            }
        });

        // extra impression data
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED_EXTRA + decodeString(2471, stringData[1001], (short) 2826) + decodeString(2452, stringData[58], (short) 106), new LocalEvent()
        {
            @Override
            public void onEvent(JSONObject data, Object... args)
            {
                // Passes through handleImpression so the once-per-ad limit and the caching before
                // display apply to this path as well.
                handleImpression(data);
            }
        });

        // ad clicked
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLICKED + decodeString(2471, stringData[1001], (short) 2826) + decodeString(2452, stringData[58], (short) 106), new LocalEvent()
        {
            @Override
            public void onEvent(JSONObject data, Object... args)
            {
                // optString returns an empty string, not null, when the URL key is missing, so
                // startsWith below cannot throw.
                String destination = data.optString(LocalEventConsts.EVENT_KEY_CLICK_URL);
                // One table byte seeds both prefix decodes; the second key is derived from the
                // same seed.
                byte seed = stringData[281];
                if (destination.startsWith(decodeString(2433, stringData[281], stringData[381]))
                        || destination.startsWith(decodeString(2432, seed, (short) (seed | 0xac4)))) {
                    // URLs that match either prefix are posted as EVENT_I_CLICKED without the
                    // impression extras and skip the normal click path.
                    LocalEventManager.post(LocalEventConsts.EVENT_I_CLICKED, addAdFields(data));
                    return;
                }
                // extraData is still null when no impression has been posted since the last
                // display event, and then nothing is merged.
                if (extraData != null) {
                    IntegrationUtils.copyJSONEntries(data, extraData);
                }

                LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, addAdFields(data));

            }
        });

        // video completed
        LocalEventManager.register(LocalEventConsts.EVENT_VIDEO_COMPLETED + decodeString(2471, stringData[1001], (short) 2826) + decodeString(2452, stringData[58], (short) 106), new LocalEvent()
        {
            @Override
            public void onEvent(JSONObject data, Object... args)
            {
                // A completion that arrives while no ad is displayed, for example after the close
                // event, is dropped.
                if (adDisplayed)
                {
                    if (extraData != null) {
                        IntegrationUtils.copyJSONEntries(data, extraData);
                    }
                    LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_COMPLETED, addAdFields(data));
                }
            }
        });

        // ad closed
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLOSED + decodeString(2471, stringData[1001], (short) 2826) + decodeString(2452, stringData[58], (short) 106), new LocalEvent()
        {
            @Override
            public void onEvent(JSONObject data, Object... args)
            {
                // Cleared before posting so that any later completion or impression for this ad is
                // gated. extraData is kept until the next display event clears it.
                adDisplayed = false;

                if (extraData != null)
                {
                    IntegrationUtils.copyJSONEntries(data, extraData);
                }
                LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, addAdFields(data));
            }
        });
    }

    @Override
    public String getListenerName()
    {
        // The same decode is used as the EVENT_KEY_INTEGRATION value in addAdFields, so the two
        // must be changed together.
        return decodeString(2464, stringData[7], stringData[10]);
    }

    @Override
    public String getListenerVersion()
    {
        // The same decode is used as the EVENT_KEY_IV value in addAdFields.
        return decodeString(2467, stringData[223], (short) 125);
    }

    @Override
    public String getSdkVersion()
    {
        // addAdFields also reports this value as EVENT_KEY_SIV.
        return UnityAds.getVersion();
    }

    @Override
    public String getMinSdkVersion()
    {
        return decodeString(2467, stringData[1345], (short) 186);
    }

    @Override
    public String getMaxSdkVersion()
    {
        return decodeString(2467, stringData[1345], (short) 147);
    }

    /**
     * Does nothing: the registered local events, the frame listener and the installed wrappers all
     * stay in place.
     */
    @Override
    public void shutdown()
    {
    }

    /**
     * Builds a new object on each call and reads the placement at call time. If a put throws, the
     * error is logged and the object is returned with only the entries added before the failure.
     */
    final JSONObject getAdExtras()
    {
        JSONObject extras = new JSONObject();
        try
        {
            extras.put(decodeString(2458, stringData[4], (short) 190), AdUnitActivity.class.getName());
            byte seed = stringData[43];
            extras.put(decodeString(2458, seed, (short) (seed | 0xaec)), decodeString(2452, stringData[58], (short) 106));
            // getPlacementId may still be null if no non-empty ID was ever set.
            extras.put(decodeString(2462, stringData[283], stringData[83]), getPlacementId());
            extras.put(decodeString(2458, stringData[7], (short) 2849), true);
            extras.put(decodeString(2456, stringData[7], (short) 2722), true);
        }
        catch (JSONException ex)
        {
            LogUtils.LogError(decodeString(2448, stringData[435], (short) 2826), decodeString(2443, stringData[85], (short) 158) + ex + decodeString(2469, (byte) -stringData[792], (short) 104) + ex.getLocalizedMessage());
        }
        return extras;
    }

    /**
     * Paired with the synchronized getter, so writes from the web-view callback are seen by later
     * reads. A null or empty value is ignored, so a failed scan keeps the earlier ID.
     */
    private synchronized void setPlacementId(String placement)
    {
        if(!TextUtils.isEmpty(placement))
            placementId = placement;
    }

    private synchronized String getPlacementId()
    {
        return placementId;
    }

    /**
     * Accepts one of two config shapes. If the first key holds an array, each element maps a
     * placement string to VIDEO when its flag is true and to REWARDED_VIDEO otherwise, and the
     * method returns without reading the package. For example, elements {placement "a", flag true}
     * and {placement "b", no flag} give a→VIDEO and b→REWARDED_VIDEO. If the key is absent, a
     * nested object supplies adPackage. Any exception stops parsing and is reported, and entries
     * added before it are kept.
     */
    final void parseConfig(JSONObject json)
    {
        try
        {
            if (json.has(decodeString(2462, stringData[296], stringData[18]))
                    && json.get(decodeString(2462, stringData[296], stringData[18])) instanceof JSONArray) {
                JSONArray jsonArray = json.getJSONArray(decodeString(2462, stringData[296], stringData[18]));

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject placementEntry = jsonArray.getJSONObject(i);

                    // getString throws when an element has no placement key, which ends the loop
                    // through the catch below.
                    adTypesByPlacement.put(placementEntry.getString(decodeString(2470, stringData[43], stringData[101])),
                    placementEntry.optBoolean(decodeString(2463, stringData[4], stringData[268])) ? Advertising.AdType.VIDEO : Advertising.AdType.REWARDED_VIDEO);
                }
                return;
            }

            byte seed = stringData[559];
            // When neither shape is present, adPackage keeps its previous value.
            if(!json.has(decodeString(2464, seed, (short) (seed | 0x80))))
                return;
            adPackage = json.getJSONObject(decodeString(2464, seed, (short) (seed | 0x80))).getString(decodeString(2462, stringData[4], (short) 2765));
        }
        catch(Exception e)
        {
            IntegrationUtils.sendErrorForIntegration(decodeString(2448, stringData[435], (short) 2826), decodeString(2423, stringData[85], (short) 2862) + e.getLocalizedMessage(), decodeString(2464, stringData[58], stringData[19]), e);
        }
    }

    /**
     * Called by whichever of the display event and onUnityAdsStart arrives second. Both flags are
     * cleared first so the other path cannot report the same ad again.
     */
    final void onAdDisplayed()
    {
        adStarted = false;
        canTrackDisplay = false;

        if (gameId == null)
            gameId = ClientProperties.getGameId();
        // addAdFields adds game ID, placement, ad type and versions to the copy of the display
        // payload before it is posted.
        JSONObject data = addAdFields(IntegrationUtils.copyJSONObject(adData));

        try
        {
            data.put(LocalEventConsts.EVENT_KEY_AD_PACKAGE, adPackage);
        }
        catch (JSONException ex)
        {
            LogUtils.LogDebug(decodeString(2448, stringData[435], (short) 2826), decodeString(2439, stringData[85], (short) 2684) + ex.getLocalizedMessage());
        }

        // Shares the monitor with handleImpression, so setting adDisplayed, posting and flushing
        // the pending impression happen as one step with respect to other impression arrivals.
        synchronized (this)
        {
            adDisplayed = true;
            LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, data);

            // Goes through handleImpression, which now sees adDisplayed true and posts; the
            // monitor is reentrant, so the nested synchronized block does not block.
            if (pendingImpression != null)
            {
                handleImpression(pendingImpression);
            }
        }

        // This package-based impression is dropped inside handleImpression when a pending
        // impression was already posted above, because impressionSent is then true.
        if (!TextUtils.isEmpty(adPackage)) {

            // impression data identifying the advertiser by its package
            data = new JSONObject();

            try {
                if (adData != null) {
                    // optString with a null default yields null when the hash is absent.
                    data.put(LocalEventConsts.EVENT_KEY_AD_HASH, adData.optString(LocalEventConsts.EVENT_KEY_AD_HASH, null));
                }
                data.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, adPackage);
                data.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
                data.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_SOURCE, decodeString(2465, stringData[559], (short) 2716));
            } catch (JSONException e) {
                LogUtils.LogError(decodeString(2448, stringData[435], (short) 2826), decodeString(2443, stringData[85], (short) (decodeKey | 0xa00)), e);
            }

            // Always carries EVENT_KEY_ADVERTISER_ID, so it passes the required-key check in
            // handleImpression.
            handleImpression(data);
        }
    }

    /**
     * Any existing wrapper is a ListenerWrapper, because ExtendedListenerWrapper extends it, so
     * one instanceof check covers both. A null current listener is still wrapped, and the wrappers
     * then skip forwarding.
     */
    final void wrapListener()
    {
        IUnityAdsListener listener = UnityAds.getListener();
        if (!(listener instanceof ListenerWrapper))
        {
            try
            {
                UnityAds.setListener(new ExtendedListenerWrapper(listener));
            }
            catch (Throwable t) {
                UnityAds.setListener(new ListenerWrapper(listener));
            }
        }
    }

    /**
     * Posts at most one impression per ad. Data without an advertiser ID, destination URL or final
     * URL is ignored. Data that arrives before display is cached, minus its timestamp, in
     * pendingImpression. For example, an impression that arrives before display is cached;
     * onAdDisplayed then flushes it, impressionSent becomes true, and every later impression for
     * that ad returns at the first check.
     */
    final void handleImpression(JSONObject data)
    {
        synchronized (this)
        {
            // can't send more than one impressions per ad
            if (impressionSent) {
                return;
            }

            // impression must have one of these three or can't send it
            if (!data.has(LocalEventConsts.EVENT_KEY_ADVERTISER_ID)
                    && !data.has(LocalEventConsts.EVENT_KEY_DESTINATION_URL)
                    && !data.has(LocalEventConsts.EVENT_KEY_FINAL_URL))
            {
                return;
            }

            // if no ad is currently displayed, cache the data for later
            if (!adDisplayed) {
                // The caller's own object is stored and its timestamp removed, so the caller sees
                // this change.
                pendingImpression = data;
                pendingImpression.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);
                return;
            }

            // set to null to remove from memory
            impressionSent = true;
            // Setting impressionSent inside the lock means two concurrent callers cannot both get
            // past the first check.
            pendingImpression = null;
        }
        extraData = IntegrationUtils.copyJSONObject(data);
        // The timestamp is dropped so it is not carried into the click, completion and close
        // events this data is merged with.
        extraData.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);
        // addAdFields changes data itself, so the posted object is the one passed in, now with the
        // ad fields added.
        LocalEventManager.post(LocalEventConsts.EVENT_IMP_EXTRA, addAdFields(data));
    }

    /**
     * Changes and returns the object passed in, so callers that pass event payloads get them
     * modified. If a put throws, the remaining fields are skipped, but the object is still
     * returned.
     */
    final JSONObject addAdFields(JSONObject data)
    {
        try
        {
            data.put(decodeString(2466, stringData[37], (short) 203), gameId);
            byte seed = stringData[29];
            data.put(decodeString(2466, seed, (short) (seed | 0xa77)), currentPlacement);
            // The type is null until the first onUnityAdsStart has chosen one.
            data.put(LocalEventConsts.EVENT_KEY_AD_TYPE, (adType != null) ? adType.getValue() : null);

            data.put(LocalEventConsts.EVENT_KEY_INTEGRATION, decodeString(2464, stringData[7], stringData[10]));
            data.put(LocalEventConsts.EVENT_KEY_IV, decodeString(2467, stringData[223], (short) 125));
            data.put(LocalEventConsts.EVENT_KEY_SIV, getSdkVersion());
        }
        catch (JSONException ex)
        {
            LogUtils.LogError(decodeString(2448, stringData[435], (short) 2826), decodeString(2445, stringData[85], stringData[559]) + ex.getLocalizedMessage());
        }

        return data;
    }

    //There are two classes that wrap IUnityAdsListener objects. ExtendedListenerWrapper extends ListenerWrapper
    // and is used when it can be set, otherwise ListenerWrapper is used
    private class ListenerWrapper implements IUnityAdsListener
    {
        /**
         * Package-private so that ExtendedListenerWrapper can forward its extra callbacks to the
         * same delegate.
         */
        IUnityAdsListener delegate;
        /**
         * Explicit reference to the enclosing integration whose per-ad fields onUnityAdsStart
         * updates.
         */
        private UnityAdsIntegration owner = UnityAdsIntegration.this;

        public ListenerWrapper(IUnityAdsListener delegate)
        {
            this.delegate = delegate;
        }

        @Override
        public void onUnityAdsReady(String placementId) {
            if (delegate != null) {
                delegate.onUnityAdsReady(placementId);
            }
        }



        @Override
        public void onUnityAdsStart(String placementId) {
            // The placement and type are recorded before onAdDisplayed can run, so the displayed
            // event already carries them. A placement missing from the config map, such as one
            // never listed in parseConfig, defaults to VIDEO.
            owner.currentPlacement = placementId;
            owner.adType = owner.adTypesByPlacement.containsKey(placementId) ?
                    (Advertising.AdType) owner.adTypesByPlacement.get(placementId) : Advertising.AdType.VIDEO;

            // Covers the case where the display event came first: canTrackDisplay is then true and
            // the display is reported here. Otherwise adStarted waits for the display event.
            owner.adStarted = true;
            if (owner.canTrackDisplay)
                owner.onAdDisplayed();

            if (delegate != null) {
                delegate.onUnityAdsStart(placementId);
            }
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            if (delegate != null) {
                delegate.onUnityAdsFinish(placementId, finishState);
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
            if (delegate != null) {
                delegate.onUnityAdsError(unityAdsError, message);
            }
        }

    }

    /**
     * Adds the extended callbacks, but forwards them only when the delegate implements
     * IUnityAdsExtendedListener; otherwise they are dropped.
     */
    private final class ExtendedListenerWrapper extends ListenerWrapper implements IUnityAdsExtendedListener
    {
        public ExtendedListenerWrapper(IUnityAdsListener delegate)
        {
            super(delegate);
        }

        @Override
        public void onUnityAdsClick(String placementId) {
            // No URL is provided here, the URL will be provided by local event
            if (delegate != null && delegate instanceof IUnityAdsExtendedListener) {
              ((IUnityAdsExtendedListener)delegate).onUnityAdsClick(placementId);
            }
        }

        @Override
        public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {

            if (delegate != null && delegate instanceof IUnityAdsExtendedListener) {
                ((IUnityAdsExtendedListener)delegate).onUnityAdsPlacementStateChanged(placementId, oldState, newState);
            }
        }
    }

    static int tempCounter = 0;
    static int tempIndex = 1;
    /**
     * Mixed by & or | into a few decode arguments instead of a literal value.
     */
    private static int decodeKey = 177;
    /**
     * Read only by decodeString, both as per-character deltas and, at some indexes, as the seed
     * for a decode's starting key.
     */
    static final byte[] stringData = {79, -64, -10, -40, 25, -5, 11, 5, -56, 35, 15, -4, -11, 2, 2, 8, -8, 9, 6, -1, -7, -5, 11,
            5, -24, 3, 15, -5, 45, 0, -3, 3, -82, 67, 15, -13, -4, 19, -11, 5, -7, -71, 69, 17, -17, 9, 6, -84, 74, 9,
            -4, -1, -52, -26, 9, -31, 27, -38, 37, -4, -5, -2, 17, 11, 0, 3, 8, -36, 24, -2, 7, 12, 0, -4, -54, -11, 0,
            70, -7, -5, 11, 5, -70, 49, -54, 53, 12, -2, -62, 61, -7, 2, -6, 11, -61, 65, 2, -9, 13, -21, 2, 22, -76,
            67, -1, -3, -3, -6, 22, 13, -13, 25, -5, 11, 5, -56, 35, 15, -42, 37, 6, -15, 13, 1, 1, -11, 11, -11, -8,
            11, -5, 3, -3, 3, -3, 2, -15, 17, 2, -6, -9, 13, 1, -68, 70, -7, -5, 11, 5, -24, 3, 15, -4, 3, -3, 3, -2,
            12, 3, -15, 8, -2, 7, 45, 0, -3, 3, -82, 67, 15, -13, -4, 19, -11, 5, -7, -71, 83, -14, 15, 1, -5, -80, 80,
            -15, 17, -17, 12, 6, -57, -26, -4, 2, -2, 2, 3, -35, 34, 17, -11, 13, -13, 11, 5, -43, 19, 12, -8, -6, 12,
            -8, -28, 27, -3, -62, -7, 86, -14, 5, -10, 11, 8, -73, 71, -7, -5, 11, 5, -56, 35, 15, -41, 41, -42, 37, 6,
            -15, 13, -12, -5, 2, 2, -60, 82, -5, -21, 17, -82, 85, -7, -5, 11, 5, -56, 35, 15, -41, 41, -42, 37, 6, -15,
            13, -12, -5, 2, 2, -40, 58, -14, 5, -10, 11, 8, -73, 73, -18, -3, 20, -13, -4, 18, -21, 16, -9, -5, 3, -2,
            -42, 46, -3, -62, 76, 5, -9, -11, 10, -9, -70, 85, -7, -5, 11, 5, -56, 35, 15, -41, 41, -42, 37, 6, -15, 13,
            -12, -5, 2, 2, -68, 28, 0, -27, 83, -7, -10, 1, 1, 3, 5, -9, -1, -66, 7, 82, -5, -21, 17, -82, 84, -18, -11,
            14, -3, -12, 19, -4, 18, -53, 48, -9, -5, 3, -2, -40, 62, -19, -7, 13, -10, 8, -7, -28, 37, 8, -7, -12, -2,
            19, -11, 6, -1, -52, 44, 15, -7, -11, 17, -11, 6, -1, -70, 66, 9, -4, -1, -69, 82, -7, -2, 7, 2, -5, -21,
            17, -82, 67, 12, -2, 0, -12, 13, -10, 15, -54, 13, 9, -4, -1, -32, 66, -15, 17, 1, -14, -61, 66, 9, -4, -1,
            -69, 18, 43, 9, 3, -74, 78, -21, 17, -82, 73, -44, -13, 11, 46, -45, 39, 12, -2, 0, -12, 13, -10, 15, -69,
            62, -7, 9, -7, 13, -12, -45, 46, -62, 0, -2, 82, -18, -3, -62, 59, 12, -2, 0, -12, 13, -10, 15, -24, 14,
            -12, -2, -43, 45, -32, 0, 0, -27, 65, 12, -2, -63, 71, -7, -5, 11, 5, -70, 49, -54, 51, 3, 15, -69, 51, 15,
            -7, -59, 36, 19, 12, 4, -16, 14, 1, -82, 4, 0, 61, 12, -2, 0, -12, 13, -10, 15, -24, 14, -12, -2, -42, 44,
            -32, 0, 0, -27, 78, -1, 4, 1, -82, 7, 82, -18, -3, -62, 59, 12, -2, 0, -12, 13, -10, 15, -24, 14, -12, -2,
            -41, 43, -2, -42, 44, -47, 59, 5, -10, 1, 19, -41, 23, -62, -6, 13, 71, -13, -5, 1, 10, -16, 6, 9, -10, -53,
            -13, 7, -8, 28, -16, 4, -8, 82, -7, -18, -12, 19, -5, 1, 10, -42, 41, -10, -60, 1, 84, 0, -20, -3, -62, 59,
            12, -2, 0, -12, 13, -10, 15, -24, 14, -12, -2, -43, 45, -32, 0, 0, -27, 65, 12, -2, -63, 71, -7, -5, 11, 5,
            -70, 49, -54, 51, 3, 15, -69, 51, 15, -7, -59, 27, 37, 6, -15, 9, 6, -82, 4, 0, 61, 12, -2, 0, -12, 13, -10,
            15, -24, 14, -12, -2, -42, 44, -32, 0, 0, -27, 74, -11, 20, -7, -11, 5, -70, 7, 82, -18, -3, -62, 59, 12,
            -2, 0, -12, 13, -10, 15, -24, 14, -12, -2, -41, 43, -55, 0, 61, 12, -2, 0, -12, 13, -10, 15, -24, 14, -12,
            -2, -41, 43, -2, -43, 45, -55, 0, 61, 12, -2, 0, -12, 13, -10, 15, -24, 14, -12, -2, -41, 43, -2, -43, 45,
            -2, -57, 83, -3, -9, -71, 59, -52, 82, -5, -21, 17, -82, 85, -3, -6, -47, 38, 12, -2, 0, -12, 13, -10, 15,
            -24, 14, -12, -2, -41, 43, -2, -43, 45, -2, -57, 83, -3, -9, -71, 59, 32, -9, -18, -31, 41, -3, -6, 8, -67,
            83, -24, 9, -3, -6, 8, -22, 29, -6, -50, 59, -3, -6, 16, 0, -90, 83, -7, -3, 3, 1, 8, -9, -76, 91, -84, 84,
            0, 0, -26, -2, 19, -17, 5, -64, 61, -60, 82, 2, -8, -7, -5, 11, 5, -56, 35, 15, -41, 41, -42, 37, 6, -15,
            13, -12, -5, 2, 2, -55, 58, -7, 13, -10, 8, -7, -28, 37, 8, -7, -12, -2, 19, -11, 6, -1, -64, 51, 15, 0, -4,
            13, -81, 77, -7, -5, 11, 5, -56, 35, 15, -41, 41, -42, 37, 6, -15, 13, -12, -5, 2, 2, -57, 53, 17, -11, 14,
            -8, -8, 9, 6, -1, -74, 84, -81, 60, -7, 13, -10, 8, -7, -34, 30, 11, 0, -10, -1, 2, 8, -49, 44, 15, -7, -11,
            17, -11, 6, -1, -70, 1, 82, -6, -7, -5, 11, 5, -56, 35, 15, -41, 41, -42, 37, 6, -15, 13, -12, -5, 2, 2,
            -55, 58, -7, 13, -10, 8, -7, -34, 30, 11, 0, -10, -1, 2, 8, -61, 51, 15, 0, -4, 13, -81, 77, -7, -5, 11, 5,
            -56, 35, 15, -41, 41, -42, 37, 6, -15, 13, -12, -5, 2, 2, -57, 53, 17, -11, 14, -8, -8, 9, 6, -1, -74, 84,
            0, -66, 46, -3, -62, 79, -14, 5, -10, 11, 8, -73, 64, -13, 19, -11, 13, -17, -3, 16, -9, -5, 3, -2, -63, 0,
            81, -14, 5, -10, 11, 8, -73, 64, -13, 19, -11, 13, -17, -3, 16, -9, -5, 3, -2, -55, 49, 3, -1, 2, 8, -6, 9,
            -10, -59, 82, -4, -14, 5, -10, 11, 8, -73, 64, -13, 19, -11, 13, -17, -3, 16, -9, -5, 3, -2, -55, 49, 3, -1,
            2, 8, -6, 9, -10, -39, 55, -18, -11, 14, -3, -12, 19, -4, 18, -53, 48, -9, -5, 3, -2, 24, -24, 7, 7, -14,
            -69, 73, -3, -62, 79, -14, 5, -10, 11, 8, -73, 64, -13, 19, -11, 13, -17, -3, 16, -9, -5, 3, -2, -60, 82,
            -21, 9, 3, -74, 78, -21, 17, -82, 80, 2, -3, 1, -11, 13, 2, 5, -89, 73, 5, -78, 87, -14, 5, -10, 11, 8, -73,
            64, -13, 19, -11, 13, -17, -3, 16, -9, -5, 3, -2, -60, 82, -18, -3, -62, 79, -14, 5, -10, 11, 8, -73, 64,
            -13, 19, -11, 13, -17, -3, 16, -9, -5, 3, -2, -10, 21, 2, -3, 1, -11, 13, 2, 5, -28, -32, 0, 0, 58, -14, 5,
            -10, 11, 8, -73, 73, -18, -3, 20, -13, -4, 18, -21, 16, -9, -5, 3, -2, -60, 82, -4, -14, 5, -10, 11, 8, -73,
            64, -13, 19, -11, 13, -17, -3, 16, -9, -5, 3, -2, -10, 21, 2, -3, 1, -11, 13, 2, 5, -28, -32, 55, -18, -11,
            14, -3, -12, 19, -4, 18, -53, 48, -9, -5, 3, -2, 24, 0, 0, -24, 7, 7, -14, 22, -5, -21, 17, -82, 66, 16, -9,
            -5, 3, -2, -31, 41, 6, -7, -10, -39, 41, -5, 11, 7, -14, -42, 43, 9, 3, -74, 78, -21, 17, -82, 80, 2, -3, 1,
            -11, 13, 2, 5, -89, 73, 5, -78, 87, -14, 5, -10, 11, 8, -78, 82, -18, -3, -62, 79, -14, 5, -10, 11, 8, -73,
            58, -7, 18, -36, 40, -9, -30, 34, -3, 1, -11, 13, 2, 5, -81, 72, 2, -3, 1, -11, 13, 2, 5, -80, 0, 82, -21,
            9, 3, -74, 78, -21, 17, -82, 87, -14, 5, -10, 11, 8, -39, 34, -3, 1, -80, 73, 5, -78, 87, -14, 5, -10, 11,
            8, -28, 21, 2, -3, 1, -11, 13, 2, 5, -28, -52, 82, -18, -3, -62, 79, -14, 5, -10, 11, 8, -28, 21, 2, -3, 1,
            -11, 13, 2, 5, -28, -2, 28, -14, 5, -10, 11, 8, -39, 34, -3, 1, -19, -32, 0, 0, 58, -14, 5, -10, 11, 8, -73,
            73, -18, -3, 20, -13, -4, 18, -21, 16, -9, -5, 3, -2, -60, 82, -4, -14, 5, -10, 11, 8, -28, 21, 2, -3, 1,
            -11, 13, 2, 5, -28, -2, 28, -14, 5, -10, 11, 8, -39, 34, -3, 1, -19, -32, 55, -18, -11, 14, -3, -12, 19, -4,
            18, -53, 48, -9, -5, 3, -2, -42, 39, 16, -9, -5, 3, -2, -31, 41, 6, -7, -10, -39, 55, -2, 3, -16, -42, 39,
            16, -13, -4, 10, 18, 0, 0, -20, -3, -62, 58, 16, -9, -5, 3, -2, -31, 41, 6, -7, -10, -59, 82, -25, 16, -13,
            -4, 10, 18, 0, 0, 0, -7, -21, 17, -82, 71, -2, 15, -43, 36, 3, -43, 51, -4, -2, -17, -36, 41, 15, -7, -11,
            17, -11, 6, -1, -70, 69, 8, -5, -71, 82, -5, -21, 17, -82, 84, -18, -10, -15, 37, 5, 1, -19, 11, 0, -26, 19,
            2, -2, 19, -59, -14, 57, 12, 0, -4, 3, -52, -5, 33, -44, 46, -2, -44, 46, -47, -4, 49, -45, 47, 6, 15, -3,
            4, 0, -10, 5, 5, 1, -19, 11, 0, -17, -45, 47, 6, 12, -2, -18, -44, 46, 6, 9, -3, -6, 8, -16, -44, 46, -2, 3,
            -60, 5, -7, 61, -50, 4, 56, -44, 59, -21, 17, -82, 84, -18, -21, 20, 19, -17, 5, -3, 14, -54, 48, 8, -5,
            -66, 63, -12, 19, -17, 5, -64, 76, -18, -10, -15, 37, 5, 1, -19, 11, 0, -26, 19, 2, -2, 19, -79, 18, 46, -3,
            -62, 76, -18, -21, 20, 19, -17, 5, -3, 14, -74, 82, -9, -13, 15, 1, -3, -4, 13, -23, 1, 14, 1, -31, 29, -6,
            -50, 58, -18, -21, 20, 19, -17, 5, -3, 14, -24, -43, 45, 32, 0, -9, -18, -29, 45, 0, -3, 3, -74, -6, 49, -4,
            0, -2, -1, -11, -33, 52, 30, -17, 2, 2, -3, -1, 2, 8, -22, 25, -5, 11, 5, -56, 35, 15, -81, 10, -10, 35, 45,
            0, -3, 3, -82, 70, 3, 5, -10, 5, 5, -7, -71, 67, 9, -3, -6, 8, -22, 29, -6, -76, 70, 12, -3, -2, -77, 77,
            -12, 17, -7, 10, -5, -78, 10, -10, 51, 25, -5, 11, 5, -56, 35, 15, -57, -8, -16, 10, 65, 8, -5, -71, 18, 55,
            -13, 15, 1, -3, -4, 13, 2, 0, -66, 59, -21, 17, -82, 71, -2, 15, -32, 14, -25, 36, 3, -44, 29, 19, -19, -36,
            41, 15, -7, -11, 17, -11, 6, -1, -70, 1, 82, -7, -2, 7, 2, -5, -21, 17, -82, 65, 3, 18, -13, -5, -39, 58,
            -14, 5, -10, 11, 8, -73, 73, -18, -3, 20, -13, -4, 18, -73, 49, 4, 18, -3, 0, -13, 9, 6, -51, 35, -15, 25,
            -5, 11, -70, 49, 4, -2, 12, 3, -15, 8, -2, 7, -64, 49, 5, -3, 19, -19, -51, 51, 15, 0, -29, 33, -5, 3, -13,
            -28, 27, -41, 46, -3, -62, 76, 5, -9, -11, 10, -9, -70, 65, 3, 18, -13, -5, -67, 28, 0, -27, 83, -7, -10, 1,
            1, 3, 5, -9, -1, -66, 7, 82, -9, -13, 15, 1, -3, -4, 13, -26, 3, 18, -13, -5, -42, 39, 3, 18, -13, -5, -56,
            53, 3, 18, -13, 11, -58, -9, -5, 53, 3, 18, -13, 10, -57, -24, 72, 9, -70, 74, 0, -20, 0, -2, -47, -16, 91,
            0, -7, -21, 17, -82, 84, -18, -18, 28, -11, 24, -39, 19, 2, -2, 19, -59, -14, 57, 12, 0, -4, 3, -52, -5, 33,
            -44, 46, -2, -44, 46, 19, -4, -11, 24, -30, -45, 47, 10, 8, 0, -8, 5, -7, -10, -45, 47, 6, 12, -2, -18, -44,
            46, 22, 1, -5, 3, -13, -10, -44, 46, 4, 15, 0, 3, -24, -44, 46, 7, 1, 15, -19, 8, 3, 7, -24, -28, 30, 12,
            -5, -39, 30, 3, -60, 5, 54, -50, 4, 56, -44, 59, -21, 17, -82, 84, -18, -21, 20, 19, -17, 5, -3, 14, -54,
            48, 5, -17, 8, -5, -54, 57, -2, 15, -47, 39, -7, 8, -8, 9, 6, -1, -49, 55, -37, 13, 6, -25, 19, 12, -8, -61,
            -6, 71, -3, 12, -17, 12, -8, -67, 7, 50, -43, 45, -47, 69, -1, -15, 1, 11, -12, -53, 63, -12, 19, -17, 5,
            -64, 76, -18, -18, 28, -11, 24, -39, 19, 2, -2, 19, -79, 18, 46, -3, -62, 76, -18, -21, 20, 19, -17, 5, -3,
            14, -74, 82, -9, -13, 15, 1, -3, -4, 13, -21, 3, 5, -13, 11, -23, 29, -6, -50, 58, -18, -21, 20, 19, -17, 5,
            -3, 14, -24, -43, 45, 32, 0, -20, -3, -62, 76, 5, -9, -11, 10, -9, -70, 87, -14, 5, -10, 11, 8, -73, 73,
            -18, -3, 20, -13, -4, 18, -73, 49, 4, 18, -3, 0, -13, 9, 6, -51, 35, -15, 25, -5, 11, -70, 49, 4, -2, 12, 3,
            -15, 8, -2, 7, -64, 49, 5, -3, 19, -19, -51, 54, 21, -11, -13, 12, -4, -6, -22, 20, 17, -7, 10, -5, -79, 28,
            0, -27, 83, -7, -10, 1, 1, 3, 5, -9, -1, -66, 7, 82, -9, -13, 15, 1, -3, -4, -78, 71, -2, 15, -43, 36, 3,
            -43, 51, -4, -2, -17, -57, 79, -14, 5, -10, 11, 8, -73, 73, -18, -3, 20, -13, -4, 18, -73, 49, 4, 18, -3, 0,
            -13, 9, 6, -51, 35, -15, 25, -5, 11, -70, 49, 4, -2, 12, 3, -15, 8, -2, 7, -64, 49, 5, -3, 19, -19, -51, 54,
            21, -11, -13, 12, -4, -6, -22, 20, 17, -7, 10, -5, -71, 84, 0, -26, -2, 19, -17, 5, -64, 61, -60, 82, -7,
            -18, -29, 45, 0, -3, 3, -74, -6, 49, -4, 0, -2, -1, -11, -33, 52, 30, -17, 2, 2, -3, -1, 2, 8, -22, 25, -5,
            11, 5, -56, 35, 15, -81, 10, -10, 35, 45, 0, -3, 3, -82, 71, -2, 15, 0, -11, 5, -7, -71, 84, -18, -25, 36,
            3, -44, 29, 19, -19, -63, 10, -10, 51, 25, -5, 11, 5, -56, 35, 15, -57, -9, -15, 10, 57, -60, 84, -11, -13,
            15, 1, -3, -4, 13, 2, 0, -66, 57, -18, -25, 36, 3, -44, 29, 19, -19, -36, 42, -2, 15, -32, 14, -25, 36, 3,
            -44, 29, 19, -19, -57, 1, 84, -7, -21, 17, -82, 79, -1, -26, 14, -24, 41, -42, 37, -4, -5, -2, 17, -15, -1,
            -39, 41, 15, -7, -11, 17, -11, 6, -1, -70, 1, 82, -7, -2, 7, 2, -5, -21, 17, -82, 84, -18, -25, 36, 3, -44,
            29, 19, -19, -36, 42, -2, 15, -32, 14, -25, 36, 3, -44, 29, 19, -19, -57, 1, 18, 57, -18, -25, 36, 3, -44,
            29, 19, -19, -6, -57, 82, -1, -81, 59, -32, -21, 70, -9, 18, -87, 36, 29, 19, -15, -60, 5, 57, -2, 15, -32,
            21, 4, -8, -61, 1, 18, 57, -18, -25, 36, 3, -72, -6, 4, -4, 9, 58, 9, -11, 12, -11, 1, -16, -3, -9, -6, 44,
            -2, 3, -1, -1, -9, 9, 6, -76, 34, 9, -4, -1, -32, 69, 1, -2, -9, 5, -7, 2, -3, 19, -81, 76, -18, -25, 36, 3,
            -44, 29, 19, -19, -56, 0, 0, 84, -26, -2, 19, -17, 5, -64, 61, -60, 82, 2, 0, -66, -11, -1, -9, -28, 27, 45,
            0, -3, 3, -82, 65, 3, 0, 5, 5, -7, -71, 65, 3, -68, 80, -15, 2, 8, -10, 6, -2, -69, 84, -5, -79, 74, 9, -4,
            -1, -52, -26, 12, -11, 1, -56, 52, 11, -2, -14, -15, 19, -5, 1, 10, -42, 41, -10, -16, 21, 4, -8, 13, 45, 0,
            -3, 3, -82, 67, 15, -13, -4, 19, -11, 5, -7, -71, 73, 4, 3, -17, 6, 19, -4, -2, -17, -65, 74, 9, -4, -1, 15,
            0, -29, 33, -5, 3, -13, -28, 27, 12, 0, -4, 3, -57, -11, 0, 70, -7, -5, 11, 5, -70, 49, -54, 53, 12, -2,
            -62, 61, -7, 2, -6, 11, -61, 65, 2, -9, 13, -21, 2, 22, -76, 67, -1, -3, -3, -6, 22, 5, 6, -15, 2, 11, -17,
            19, -11, 6, -1, -35, 26, 20, -4, 0, -2, -1, -11, -33, 52, 30, -17, 2, 2, -3, -1, 2, 8, -22, 25, -5, 11, 5,
            -56, 35, 15, -2, -14, -14, 14, -3, -12, 19, -4, 18, -47, 25, 18, -11, 45, 0, -3, 3, -82, 71, -2, 15, 0, -11,
            5, -7, -71, 80, -4, -11, 2, 2, 8, -8, 9, 6, -69, 52, -2, 12, 3, -15, 8, -2, 7, -78, 73, 5, -8, 9, -79, 70,
            12, -3, -2, -77, 74, 9, -4, -1, -52, -26};

    // Each character is the previous one plus the next delta from stringData
    static String decodeString(int end, int shiftKey, short fromIndex){
        // The string is end-dependent: it has 2472 - end characters. Its first character is 122 -
        // shiftKey, and each later one adds the next table byte, starting at fromIndex + 5,
        // because byteIndex is incremented before the first read. For example, end 2470 gives two
        // characters: c0 = 122 - shiftKey and c1 = c0 + b[fromIndex + 5]. end 2471 gives one
        // character and reads no table byte.
        byte[] b = stringData;
        int blocksize = 2472 - end;
        // The length comes from end; an end above 2471 leaves no room and fails on the first
        // store.
        byte[] blockKey = new byte[blocksize];
        int blocksizeHolder = blocksize - 1;
        int keyIncrement = 122 - shiftKey;
        int byteIndex = fromIndex + 4;
        int blockKeyIndex = 0;
        while (true) {
            // The sum is kept in an int and cut to a byte on each store, so character values wrap
            // modulo 256.
            blockKey[blockKeyIndex] = (byte) keyIncrement;
            byteIndex++;
            if (blockKeyIndex == blocksizeHolder) {
                // The String(byte[], int) constructor with hibyte 0 maps each byte to a char with
                // a zero high byte, so negative bytes become chars 128 to 255. intern returns one
                // shared instance for repeated decodes.
                return new String(blockKey, 0).intern();
            }
            keyIncrement = b[byteIndex] + keyIncrement;
            blockKeyIndex++;
        }
    }

}
