package com.dralatec.traceback;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.dralatec.traceback.adevents.ActivityProvider;
import com.dralatec.traceback.adevents.TrackerBase;
import com.dralatec.traceback.adevents.TrackingManager;
import com.dralatec.traceback.adevents.WebViewAdTracker;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the integrations share: the ad activity, view and dialog listeners, reflection and JSON
 * helpers, and error reports.
 */
public final class IntegrationUtils {

    private static final String TAG = "IntegrationUtils";

    /**
     * Keys of the configs given to setupActivityListener, setupViewListeners and setupDialogListener:
     * the class of the ad's activity, view or dialog view; the integration key that ends the names of
     * the EVENT_INTG_* events posted for it; a script to run in the ad's WebView.
     */
    public static final String CONFIG_CLASS_NAME = "className";
    public static final String CONFIG_KEY = "key";
    public static final String CONFIG_SCRIPT = "script";

    private static final String SCRIPT_STORE_KEY = "webviewjs:";

    public interface ObjectField<T> {
        T getValue();

        void setValue(T value);

        Field getField();
    }

    public interface ObjectFieldChecker {
        boolean check(ObjectField field);
    }

    public interface FieldGetter {
        Field[] get(Object object);
    }

    private IntegrationUtils() {
    }

    /**
     * Watches the activities of the config's class: when one is first resumed, its WebView (if any
     * yet) is watched and the display is posted; when it is destroyed, the close.
     */
    public static void setupActivityListener(JSONObject config) {
        final Class<?> type = configClass(config);
        if (type == null) {
            return;
        }
        final TrackerBase tracker = new TrackerBase(config.optString(CONFIG_KEY));
        tracker.setScript(config.optString(CONFIG_SCRIPT));
        final WeakHashMap<Activity, Boolean> shown = new WeakHashMap<Activity, Boolean>();
        LocalEventManager.register(LocalEventConsts.EVENT_ACTIVITY_RESUMED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... args) {
                final Activity activity = (Activity) getParam(0, args);
                if (!type.isInstance(activity) || shown.put(activity, Boolean.TRUE) != null) {
                    return;
                }
                final View root = activity.getWindow().getDecorView();
                WebView webView = TrackingManager.findFirstView(activity, WebView.class, -1, null);
                if (webView != null) {
                    tracker.registerWebView(webView);
                } else {
                    root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            WebView found = TrackingManager.findFirstView(activity, WebView.class, -1, null);
                            if (found != null) {
                                root.removeOnLayoutChangeListener(this);
                                tracker.registerWebView(found);
                            }
                        }
                    });
                }
                tracker.trackView(webView, activity);
            }
        });
        LocalEventManager.register(LocalEventConsts.EVENT_ACTIVITY_DESTROYED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... args) {
                Activity activity = (Activity) getParam(0, args);
                if (shown.remove(activity) != null) {
                    tracker.untrackView(tracker.getAdTag(), activity);
                }
            }
        });
    }

    /**
     * Watches the views of the config's class in the app's windows: when one is attached, the display
     * is posted with its WebView (found then or later); when its window goes, the close.
     */
    public static void setupViewListeners(JSONObject config) {
        if (configClass(config) != null) {
            new WebViewAdTracker(config.optString(CONFIG_CLASS_NAME), config.optString(CONFIG_KEY))
                    .setScript(config.optString(CONFIG_SCRIPT));
        }
    }

    /**
     * As setupViewListeners, for a view shown in a dialog's window.
     */
    public static void setupDialogListener(JSONObject config) {
        setupViewListeners(config);
    }

    private static Class<?> configClass(JSONObject config) {
        String className = config.optString(CONFIG_CLASS_NAME);
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            LogUtils.LogError(TAG, "no ad class " + className + " to watch");
            return null;
        }
    }

    // ---- reflection

    public static Field getFirstFieldOfType(Class<?> cls, Class<?> type) {
        return getFirstFieldOfType(cls, type, 0, true, 0, 0, true, Integer.MAX_VALUE);
    }

    public static Field getFirstFieldOfType(Object target, Class<?> type) {
        return getFirstFieldOfType(target.getClass(), type);
    }

    public static Field getFirstFieldOfType(Class<?> cls, Class<?> type, int index) {
        return getFirstFieldOfType(cls, type, index, true, 0, 0, true, Integer.MAX_VALUE);
    }

    /**
     * @param assignable false: the field is declared of exactly that type
     */
    public static Field getFirstFieldOfType(Class<?> cls, Class<?> type, boolean assignable) {
        return getFirstFieldOfType(cls, type, 0, assignable, 0, 0, true, Integer.MAX_VALUE);
    }

    /**
     * @param requiredModifiers the modifiers (java.lang.reflect.Modifier) the field must have
     * @param excludedModifiers the modifiers it must not have
     */
    public static Field getFirstFieldOfType(Class<?> cls, Class<?> type, int requiredModifiers, int excludedModifiers) {
        return getFirstFieldOfType(cls, type, 0, true, requiredModifiers, excludedModifiers, true, Integer.MAX_VALUE);
    }

    /**
     * The index-th field (from 0) of the class, then of its superclasses, whose type is the given one
     * (or, if assignable, a subtype of it), that has all the required modifiers and none of the
     * excluded ones; made accessible. Null when there is none.
     *
     * @param superclasses  search the superclasses too, up to maxSuperclasses of them
     */
    public static Field getFirstFieldOfType(Class<?> cls, Class<?> type, int index, boolean assignable,
                                            int requiredModifiers, int excludedModifiers,
                                            boolean superclasses, int maxSuperclasses) {
        int level = 0;
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                boolean typeMatches = assignable ? type.isAssignableFrom(field.getType()) : type == field.getType();
                int modifiers = field.getModifiers();
                if (typeMatches && (modifiers & requiredModifiers) == requiredModifiers
                        && (modifiers & excludedModifiers) == 0 && index-- == 0) {
                    field.setAccessible(true);
                    return field;
                }
            }
            if (!superclasses || level++ >= maxSuperclasses) {
                break;
            }
        }
        return null;
    }

    /**
     * The first field of the class or its superclasses whose type's name starts with the prefix.
     */
    public static Field getFirstFieldWithPrefix(Class<?> cls, String prefix) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getType().getName().startsWith(prefix)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * The declared fields of the object's class, made accessible.
     */
    public static Field[] getFields(Object object) {
        return getFields(object, false);
    }

    /**
     * The declared fields of the object's class and, with superclasses, of all its superclasses.
     */
    public static Field[] getFields(Object object, boolean superclasses) {
        ArrayList<Field> fields = new ArrayList<Field>();
        for (Class<?> c = object.getClass(); c != null; c = superclasses ? c.getSuperclass() : null) {
            Collections.addAll(fields, c.getDeclaredFields());
        }
        for (Field field : fields) {
            field.setAccessible(true);
        }
        return fields.toArray(new Field[0]);
    }

    public static Field[] combineFields(Field[] first, Field[] second) {
        Field[] fields = new Field[first.length + second.length];
        System.arraycopy(first, 0, fields, 0, first.length);
        System.arraycopy(second, 0, fields, first.length, second.length);
        return fields;
    }

    /**
     * The first String value among the fields of the target (an object, or a class for its static
     * fields) that contains the given text; null when there is none.
     */
    public static String getFirstString(Object target, String contained) {
        boolean statics = target instanceof Class;
        for (Class<?> c = statics ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getType() == String.class && Modifier.isStatic(field.getModifiers()) == statics) {
                    try {
                        field.setAccessible(true);
                        String value = (String) field.get(statics ? null : target);
                        if (value != null && value.contains(contained)) {
                            return value;
                        }
                    } catch (IllegalAccessException e) {
                        LogUtils.LogError(TAG, "cannot read " + field.getName(), e);
                    }
                }
            }
        }
        return null;
    }

    // ---- JSON

    public static JSONObject copyJSONObject(JSONObject source) {
        return copyJSONObject(source, false);
    }

    /**
     * @param deep also copy the objects nested in the source
     */
    public static JSONObject copyJSONObject(JSONObject source, boolean deep) {
        JSONObject copy = new JSONObject();
        copyJSONEntries(copy, source, deep);
        return copy;
    }

    public static void copyJSONEntries(JSONObject target, JSONObject source) {
        copyJSONEntries(target, source, false);
    }

    /**
     * Puts every entry of the source (which may be null) into the target.
     *
     * @param deep also copy the objects nested in the source
     */
    public static void copyJSONEntries(JSONObject target, JSONObject source, boolean deep) {
        if (source == null) {
            return;
        }
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = source.opt(key);
            try {
                target.put(key, deep && value instanceof JSONObject ? copyJSONObject((JSONObject) value, true) : value);
            } catch (JSONException e) {
                LogUtils.LogError(TAG, "cannot copy " + key, e);
            }
        }
    }

    // ---- urls

    public static String getQueryParameter(String url, String name) {
        try {
            return Uri.parse(url).getQueryParameter(name);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- misc

    public static long currentTimeInMilis() {
        return System.currentTimeMillis();
    }

    /**
     * Whether the app is a production (not debuggable) build: then the integrations reach the ad
     * SDKs' classes directly, else by name.
     */
    public static boolean isProductionBuild() {
        ApplicationInfo info = ActivityProvider.getInstance().getContext().getApplicationInfo();
        return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    /**
     * Whether the view is attached, shown and has a part on screen.
     */
    public static boolean isViewVisible(View view) {
        return view != null && view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    public static View.OnClickListener getOnClickListener(View view) {
        try {
            Field infoField = View.class.getDeclaredField("mListenerInfo");
            infoField.setAccessible(true);
            Object info = infoField.get(view);
            if (info == null) {
                return null;
            }
            Field listenerField = info.getClass().getDeclaredField("mOnClickListener");
            listenerField.setAccessible(true);
            return (View.OnClickListener) listenerField.get(info);
        } catch (Exception e) {
            LogUtils.LogError(TAG, "cannot read the click listener", e);
            return null;
        }
    }

    /**
     * Logs an integration's failure and sends it to the backend.
     */
    public static void sendErrorForIntegration(String tag, String message, String name, Throwable error) {
        LogUtils.LogError(tag, message, error);
        JSONObject data = new JSONObject();
        try {
            data.put(LocalEventConsts.EVENT_KEY_INTEGRATION, tag);
            data.put(LocalEventConsts.EVENT_KEY_MESSAGE, message);
            data.put(LocalEventConsts.EVENT_KEY_ERROR, name);
        } catch (JSONException e) {
            LogUtils.LogError(TAG, "cannot fill the error", e);
        }
        ActivityProvider.getInstance().postEvent(LocalEventConsts.EVENT_ERROR, data);
    }

    /**
     * The stored copy of the script at that path and version (null when there is none); a fresh copy
     * is fetched from the backend, stored, and handed to the listener on the main thread.
     */
    public static String getWebViewJs(final String path, final String version, final OnValueReceivedListener listener) {
        final ActivityProvider provider = ActivityProvider.getInstance();
        final String storeKey = SCRIPT_STORE_KEY + path + ":" + version;
        new Thread(new SafeRunnable() {
            @Override
            public void safeRun() {
                final String script = provider.fetch(path, version);
                if (script != null) {
                    provider.getStorage().put(storeKey, script);
                    new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            listener.onValueReceived(path, script);
                        }
                    });
                }
            }
        }).start();
        return provider.getStorage().get(storeKey);
    }
}
