/*
 * Runs the SDK's process-wide runtime as a lazily created singleton. start sets the context, the
 * preference-backed store and the backend URL, registers for activity lifecycle callbacks, creates
 * the ad event tracker, builds each named integration by reflection, and finally posts the sending
 * of cached events to the main looper. Until start runs, the context, store and tracker fields
 * stay null. Each lifecycle callback is forwarded as a local event through LocalEventManager,
 * while the resumed activity is held weakly. All backend traffic goes through request: event posts
 * run on one background thread, and script fetches run on the caller's thread.
 */
package com.dralatec.traceback.adevents;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.TracebackListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's runtime, started by the app's Application: it follows the app's activities and posts
 * their lifecycle as local events, loads the integrations, runs the AdEventTracker, keeps the event
 * store and sends events to the backend named by the manifest's meta-data BACKEND_URL_KEY.
 */
public final class ActivityProvider implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "ActivityProvider";

    public static final String BACKEND_URL_KEY = "com.dralatec.traceback.BACKEND_URL";

    /**
     * Fully qualified class names; any class that is absent, or that fails to construct or
     * initialize, is logged and skipped.
     */
    private static final String[] INTEGRATIONS = {
            "com.dralatec.traceback.integrations.admob.TracebackAdMob",
            "com.dralatec.traceback.integrations.applovin.TracebackAppLovin",
            "com.dralatec.traceback.integrations.mopub.TracebackMoPub",
            "com.dralatec.traceback.integrations.unityads.UnityAdsIntegration",
            "com.dralatec.traceback.integrations.vungle.VungleIntegration",
    };

    /**
     * Created on the first getInstance call; the method is synchronized, so concurrent first calls
     * share one instance.
     */
    private static ActivityProvider instance;

    /**
     * The application context, null until start; getContext and the package lookups below depend
     * on it.
     */
    private Context context;
    private final ActivityHolder activityHolder = new ActivityHolder();
    private AdEventTracker adEventTracker;
    private Storage storage;
    private String backendUrl;
    /**
     * A single worker thread, so events reach the backend one at a time, in the order dispatch was
     * called.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Holds only the integrations that constructed and initialized without throwing.
     */
    private final List<TracebackListener> integrations = new ArrayList<TracebackListener>();

    public static synchronized ActivityProvider getInstance() {
        if (instance == null) {
            instance = new ActivityProvider();
        }
        return instance;
    }

    /**
     * Starts the SDK for the application.
     */
    public void start(Application application) {
        // Set first because every later step, including the store and the package lookups, reads
        // it.
        context = application.getApplicationContext();
        // Events persist in a private SharedPreferences file that survives restarts.
        storage = new Storage(context.getSharedPreferences("traceback_events", Context.MODE_PRIVATE));
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Missing meta-data or a missing key leaves backendUrl null; every request then logs
            // and returns null instead of connecting.
            backendUrl = metaData != null ? metaData.getString(BACKEND_URL_KEY) : null;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.LogError(TAG, "no application info", e);
        }
        // From here on, each activity lifecycle change is turned into a local event by the
        // callbacks below.
        application.registerActivityLifecycleCallbacks(this);

        adEventTracker = new AdEventTracker();
        // addProcessor dereferences adEventTracker, so it needs this assignment to have run.
        adEventTracker.registerEventListeners(context);

        for (String name : INTEGRATIONS) {
            try {
                // Uses the no-argument constructor, made accessible so that a private one also
                // works.
                Constructor<?> constructor = Class.forName(name).getDeclaredConstructor();
                constructor.setAccessible(true);
                TracebackListener integration = (TracebackListener) constructor.newInstance();
                integration.initialize(context);
                integrations.add(integration);
            } catch (Throwable t) {
                LogUtils.LogError(TAG, "integration " + name + " skipped", t);
            }
        }

        try {
            // Probes for an optional class by name; the attribution starter is called only when
            // the class loads, and its absence is logged at debug level.
            Class.forName("net.singular.sdk.Singular");
            SingularAttribution.start();
        } catch (ClassNotFoundException e) {
            LogUtils.LogDebug(TAG, "no Singular SDK");
        }

        // Posted to the main looper, so cached events are sent after start returns;
        // getInstalledApplications(0) passes the installed-app list with no extra flags.
        new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
            @Override
            public void safeRun() {
                adEventTracker.sendCachedAdEvents(context.getPackageManager().getInstalledApplications(0));
            }
        });
    }

    public Context getContext() {
        return context;
    }

    public ActivityHolder getActivityHolder() {
        return activityHolder;
    }

    public AdEventTracker getAdEventTracker() {
        return adEventTracker;
    }

    public List<TracebackListener> getIntegrations() {
        return integrations;
    }

    public Storage getStorage() {
        return storage;
    }

    void addProcessor(AdEventTracker.EventProcessor processor) {
        adEventTracker.addListener(processor);
    }

    /**
     * True when the package manager knows the name; false on NameNotFoundException.
     */
    boolean isValidPackage(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * When the package was first installed, or 0 when it isn't.
     */
    long getFirstInstallTime(String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public void postEvent(String name, JSONObject data) {
        // Sends with empty options; e.g. an error report becomes {event: sdk.error, data: ...,
        // options: {}}.
        dispatch(name, data, new JSONObject());
    }

    /**
     * Sends the event to the backend: a JSON POST of its name, data and options to BACKEND_URL/events.
     */
    void dispatch(String name, JSONObject data, JSONObject options) {
        // The body is built on the caller's thread but serialized on the worker; org.json stores
        // data by reference, so changes made to data before the worker runs appear in the sent
        // text.
        final JSONObject body = new JSONObject();
        try {
            body.put("event", name);
            body.put("data", data);
            body.put("options", options);
        } catch (JSONException e) {
            LogUtils.LogError(TAG, "cannot build event " + name, e);
            // A body that cannot be built is dropped and never queued.
            return;
        }
        sender.execute(new SafeRunnable() {
            @Override
            public void safeRun() {
                request("/events", body.toString());
            }
        });
    }

    /**
     * Fetches a script from the backend (BACKEND_URL/js/path?v=version); null when that fails.
     */
    public String fetch(String path, String version) {
        // A null body makes this a GET; e.g. path a.js with version 3 requests backendUrl +
        // /js/a.js?v=3.
        return request("/js/" + path + "?v=" + version, null);
    }

    /**
     * Shared by fetch and dispatch: a null body means GET, otherwise a JSON POST. Returns the
     * response text, or null when no backend is set, the code is not 2xx, or any exception occurs.
     */
    private String request(String path, String body) {
        if (backendUrl == null) {
            LogUtils.LogError(TAG, "no backend set");
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(backendUrl + path).openConnection();
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // Integer division keeps only the hundreds digit, so 200 to 299 pass; e.g. 204 / 100 =
            // 2 passes, while 302 / 100 = 3 returns null.
            if (connection.getResponseCode() / 100 != 2) {
                LogUtils.LogError(TAG, "the backend answered " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            return answer.toString("UTF-8");
        } catch (Exception e) {
            LogUtils.LogError(TAG, "the backend request failed", e);
            return null;
        } finally {
            // Runs on every path, including early returns and exceptions, and releases the
            // connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Handlers get the activity and the saved-state Bundle as arguments 0 and 1; the Bundle is
        // null on a first creation.
        LocalEventManager.post(LocalEventConsts.EVENT_ACTIVITY_CREATED, new JSONObject(), activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        JSONObject data = new JSONObject();
        try {
            // Only the started event carries the activity's class name in its data.
            data.put(LocalEventConsts.EVENT_KEY_ACTIVITY, activity.getClass().getName());
        } catch (JSONException e) {
            LogUtils.LogError(TAG, "cannot name the activity", e);
        }
        LocalEventManager.post(LocalEventConsts.EVENT_ACTIVITY_STARTED, data, activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Held weakly so the runtime does not keep a finished activity alive; each resume replaces
        // the previous reference.
        activityHolder.activity = new WeakReference<Activity>(activity);
        LocalEventManager.post(LocalEventConsts.EVENT_ACTIVITY_RESUMED, new JSONObject(), activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        LocalEventManager.post(LocalEventConsts.EVENT_ACTIVITY_PAUSED, new JSONObject(), activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        LocalEventManager.post(LocalEventConsts.EVENT_ACTIVITY_STOPPED, new JSONObject(), activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        LocalEventManager.post(LocalEventConsts.EVENT_ACTIVITY_SAVE_INSTANCE_STATE, new JSONObject(), activity, outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears the holder only while the destroyed activity is still current, so an older
        // activity destroyed after a newer one resumed leaves the newer one in place.
        if (activityHolder.getActivity() == activity) {
            activityHolder.activity = new WeakReference<Activity>(null);
        }
        LocalEventManager.post(LocalEventConsts.EVENT_ACTIVITY_DESTROYED, new JSONObject(), activity);
    }

    /**
     * The app's current (last resumed) activity.
     */
    public static final class ActivityHolder {
        /**
         * Starts as an empty reference, so getActivity returns null before the first resume
         * instead of throwing.
         */
        private WeakReference<Activity> activity = new WeakReference<Activity>(null);

        public Activity getActivity() {
            return activity.get();
        }
    }

    /**
     * The SDK's event store.
     */
    public static final class Storage {
        private final SharedPreferences preferences;

        Storage(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public void put(String key, String value) {
            // apply writes to disk asynchronously, but the in-memory value is updated at once, so
            // a following get sees it.
            preferences.edit().putString(key, value).apply();
        }

        public String get(String key) {
            // Null when the key is absent.
            return preferences.getString(key, null);
        }

        /**
         * Copies matching entries into a new map and skips non-String values; e.g. the prefix
         * webviewjs: collects the scripts stored by getWebViewJs.
         */
        public Map<String, String> getEntries(String prefix) {
            Map<String, String> entries = new HashMap<String, String>();
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                if (entry.getKey().startsWith(prefix) && entry.getValue() instanceof String) {
                    entries.put(entry.getKey(), (String) entry.getValue());
                }
            }
            return entries;
        }

        public void remove(String key) {
            preferences.edit().remove(key).apply();
        }
    }
}
