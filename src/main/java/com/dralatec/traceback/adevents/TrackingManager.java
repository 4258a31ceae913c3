package com.dralatec.traceback.adevents;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;

import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class TrackingManager {

    private static long decodeKey = 3024962115623878162L;
    private static char[] decodeTable = {};

    static void applyConfigFromScroll(JSONObject config, View parent) {
        applyConfig(config, parent);
    }

    public static void registerAdPage(JSONObject config) {
        ensureInitialized();

        final String extension = config.optString(decode('\0', 0, 14).intern());
        final String adName = config.optString(decode('\u7523', 14, 14).intern());
        final String adType = config.optString(decode('\u44b9', 28, 10).intern());
        final boolean enabled = config.optBoolean(decode('\ucbba', 38, 16).intern());
        final String whitelist = config.optString(decode('\0', 54, 9).intern());
        final String webViewClassPrefix = config.optString(decode('\0', 63, 22).intern());
        final int containerId = config.optInt(decode('\u3751', 85, 9).intern(), -1);
        final boolean manualWebview = config.optBoolean(decode('\0', 94, 14).intern());
        final String blacklist = config.optString(decode('\0', 108, 17).intern());
        final String className = config.optString(decode('\0', 125, 13).intern());
        final String methodName = config.optString(decode('\ua18f', 138, 14).intern());
        final boolean bExtendedTracking = config.optBoolean(decode('\u679c', 152, 17).intern());
        final boolean bRemoveFromList = config.optBoolean(decode('\0', 169, 19).intern());
        final boolean bAlwaysParentClass = config.optBoolean(decode('\uccf3', 188, 13).intern(), true);

        ActivityProvider.getInstance().addProcessor(new AdEventTracker.EventProcessor() {
            @Override
            public JSONObject process(JSONObject eventData) {
                return invokeJsonMethod(eventData, className, methodName);
            }
        });

        String UID = extension + decode('\0', 201, 1).intern() + adName;
        ActivityWebViewTracker adTracker = getInstance().adBindings.get(UID);
        if (adTracker == null) {
            adTracker = new ActivityWebViewTracker(extension, adName);
            getInstance().adBindings.put(UID, adTracker);
        }

        List<String> whitePrefixes = null;
        if (!TextUtils.isEmpty(whitelist)) {
            whitePrefixes = Arrays.asList(whitelist.split(decode('\u0952', 202, 1).intern()));
        }
        List<String> blackPrefixes = null;
        if (!TextUtils.isEmpty(blacklist)) {
            blackPrefixes = Arrays.asList(blacklist.split(decode('\u0952', 202, 1).intern()));
        }
        adTracker.configure(adType, enabled, whitePrefixes, webViewClassPrefix, containerId, manualWebview, blackPrefixes, bExtendedTracking, bAlwaysParentClass, bRemoveFromList);
    }

    // Decodes a string stored in the encoded character table.
    private static String decode(char key, int offset, int length) {
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            result[i] = (char) (int) (decodeTable[offset + i] ^ i * decodeKey ^ key);
        }
        return new String(result);
    }

    private static JSONObject invokeJsonMethod(JSONObject eventData, String className, String methodName) {
        if (TextUtils.isEmpty(className)) {
            return null;
        }
        if (TextUtils.isEmpty(methodName)) {
            return null;
        }
        try {
            Class<?> cls = Class.forName(className);
            Method method = cls.getDeclaredMethod(methodName, JSONObject.class);
            method.setAccessible(true);
            return (JSONObject) method.invoke(null, eventData);
        } catch (Exception e) {
            LogUtils.LogError(decode('\0', 203, 28).intern(), decode('\u5c28', 231, 25).intern() + className, e);
            return null;
        }
    }

    public static void registerSinglePage(JSONObject config) {
        ensureInitialized();

        final String extension = config.optString(decode('\u6b69', 256, 13).intern());
        final String adName = config.optString(decode('\u7523', 14, 14).intern());
        final String adType = config.optString(decode('\u44b9', 28, 10).intern());
        final boolean enabled = config.optBoolean(decode('\ucbba', 38, 16).intern());
        final String whitelist = config.optString(decode('\0', 54, 9).intern());
        final String webViewClassPrefix = config.optString(decode('\0', 63, 22).intern());
        final String blacklist = config.optString(decode('\0', 108, 17).intern());
        final boolean bAlwaysParentClass = config.optBoolean(decode('\uccf3', 188, 13).intern(), true);

        String UID = extension + decode('\0', 201, 1).intern() + adName;
        WebViewAdTracker adTracker = getInstance().singlePageBindings.get(UID);
        if (adTracker == null) {
            adTracker = new WebViewAdTracker(extension, adName);
            getInstance().singlePageBindings.put(UID, adTracker);
        }

        List<String> whitePrefixes = null;
        if (!TextUtils.isEmpty(whitelist)) {
            whitePrefixes = Arrays.asList(whitelist.split(decode('\u0952', 202, 1).intern()));
        }
        List<String> blackPrefixes = null;
        if (!TextUtils.isEmpty(blacklist)) {
            blackPrefixes = Arrays.asList(blacklist.split(decode('\u0952', 202, 1).intern()));
        }
        adTracker.configure(adType, enabled, whitePrefixes, webViewClassPrefix, bAlwaysParentClass, blackPrefixes);
    }

    public static void onConfigAdded(JSONObject config) {
        ensureInitialized();

        final String typeName = config.optString(decode('\ua344', 269, 15).intern());
        final String adName = config.optString(decode('\u7523', 14, 14).intern());
        final String UID = typeName + decode('\0', 201, 1).intern() + adName;

        if (getInstance().pendingConfigs.get(UID) == null) {
            NamedLayoutListener layoutListener = new NamedLayoutListener(UID);
            FrameDispatcherBridge registry = FrameDispatcherBridge.getInstance();
            LayoutListenerBinder binder = new LayoutListenerBinder(layoutListener);
            new Handler(Looper.getMainLooper()).post(new CallbackRegistrationTask(registry, binder));
            applyConfig(config, null);
        }
        getInstance().pendingConfigs.put(UID, config);
    }

    public static void addFrameListener(FrameListener listener) {
        ensureInitialized();
        getInstance().frameDispatcher.add(listener);
    }

    public static void removeFrameListener(FrameListener listener) {
        ensureInitialized();

        FrameDispatcher dispatcher = getInstance().frameDispatcher;
        new Handler(Looper.getMainLooper()).post(new FrameListenerRemovalTask(dispatcher, listener));
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void applyConfig(JSONObject config, View parent) {
        final String typeName = config.optString(decode('\ua344', 269, 15).intern());
        final String customWebView = config.optString(decode('\u9956', 284, 13).intern());
        final String adName = config.optString(decode('\u7523', 14, 14).intern());
        final String adType = config.optString(decode('\u44b9', 28, 10).intern());
        final boolean bEnabled = config.optBoolean(decode('\ucbba', 38, 16).intern());
        final String whitelist = config.optString(decode('\0', 54, 9).intern());
        final String blacklist = config.optString(decode('\0', 108, 17).intern());
        final boolean bManualWebview = config.optBoolean(decode('\0', 297, 10).intern());
        final boolean bLocalizeDisplay = config.optBoolean(decode('\u57d4', 307, 18).intern());
        final boolean bMonitorScroller = config.optBoolean(decode('\0', 325, 9).intern());
        final String sClassname = config.optString(decode('\uef10', 334, 11).intern());
        final String sMethodname = config.optString(decode('\udc11', 345, 12).intern());
        final boolean bAlwaysParentClass = config.optBoolean(decode('\uccf3', 188, 13).intern(), true);
        config.optInt(decode('\u1b23', 357, 6).intern(), -1);

        try {
            Class<?> cls = Class.forName(typeName);
            Activity activity = null;
            if (ActivityProvider.getInstance().getActivityHolder() != null) {
                activity = ActivityProvider.getInstance().getActivityHolder().getActivity();
            }
            if (activity == null) {
                return;
            }

            List<View> scrollers;
            if (parent != null) {
                scrollers = TrackingManager.collectViews(parent, AbsListView.class, null, false, false);
            } else {
                scrollers = TrackingManager.findViews(activity, AbsListView.class, -1, null, false, false);
            }
            for (View scroller : scrollers) {
                AbsListScrollTracker listener = null;
                AbsListView.OnScrollListener currentListener = EventUtils.getScrollListener((AbsListView) scroller);
                if (!(currentListener instanceof AbsListScrollTracker)) {
                    listener = new AbsListScrollTracker((AbsListView) scroller, currentListener);
                    ((AbsListView) scroller).setOnScrollListener(listener);
                } else {
                    listener = (AbsListScrollTracker) currentListener;
                }
                listener.addConfig(config);
            }

            if (initRecyclerSupport()) {
                try {
                    List<View> recyclers;
                    if (parent != null) {
                        recyclers = TrackingManager.collectViews(parent, RecyclerView.class, null, false, false);
                    } else {
                        recyclers = TrackingManager.findViews(activity, RecyclerView.class, -1, null, false, false);
                    }
                    for (View recyclerView : recyclers) {
                        RecyclerView recycler = (RecyclerView) recyclerView;
                        try {
                            if (getInstance().listField == null) {
                                int index = 0;
                                // look for the List field holding the RecyclerView's scroll listeners
                                do {
                                    getInstance().listField = IntegrationUtils.getFirstFieldOfType(RecyclerView.class, List.class, index++);
                                }
                                while (!(getInstance().listField != null
                                        && getInstance().listField.getGenericType() instanceof ParameterizedType
                                        && ((ParameterizedType) getInstance().listField.getGenericType()).
                                        getActualTypeArguments()[0].equals(RecyclerView.OnScrollListener.class)
                                        || getInstance().listField == null));
                            }
                            Field field = getInstance().listField;
                            if (field == null) {
                                ErrorReporter.reportError(decode('\0', 203, 28).intern(), decode('\0', 450, 35).intern(), decode('\0', 485, 9).intern(), null);
                            } else {
                                List<RecyclerView.OnScrollListener> listeners =
                                        (List<RecyclerView.OnScrollListener>) field.get(recycler);
                                if (!(listeners instanceof ScrollListenerList)) {
                                    field.set(recycler, new ScrollListenerList(listeners));
                                }
                            }
                        } catch (Exception e) {
                            ErrorReporter.logException(decode('\0', 203, 28).intern(), decode('\0', 494, 40).intern(), e, false);
                        }

                        RecyclerScrollTracker listener = getInstance().recyclerHandlers.get(recycler);
                        if (listener == null) {
                            listener = new RecyclerScrollTracker();
                            recycler.addOnScrollListener(listener);
                            getInstance().recyclerHandlers.put(recycler, listener);
                        }
                        listener.addConfig(config);
                    }
                } catch (Throwable e) {
                }
            }

            List<View> elements;
            if (parent != null) {
                elements = TrackingManager.collectViews(parent, cls, null, false, bMonitorScroller);
            } else {
                elements = TrackingManager.findViews(activity, cls, -1, null, false, bMonitorScroller);
            }
            if (cls.isInstance(parent)) {
                elements.add(parent);
            }

            for (View element : elements) {
                if (!bManualWebview) {
                    List<View> webviews = TrackingManager.collectViews(element, WebView.class, null, false, bMonitorScroller);
                    if (element instanceof WebView) {
                        webviews.add(element);
                    }

                    for (View view : webviews) {
                        WebView webview = (WebView) view;
                        if (getInstance().webViewBindings.get(webview) == null) {
                            if (webview.getClass().getName().startsWith(customWebView)) {
                                TrackerBase injector = new TrackerBase(adName);

                                List<String> whitePrefixes = null;
                                if (!TextUtils.isEmpty(whitelist)) {
                                    whitePrefixes = Arrays.asList(whitelist.split(decode('\u0952', 202, 1).intern()));
                                }
                                List<String> blackPrefixes = null;
                                if (!TextUtils.isEmpty(blacklist)) {
                                    blackPrefixes = Arrays.asList(blacklist.split(decode('\u0952', 202, 1).intern()));
                                }
                                injector.configure(adType, bEnabled, whitePrefixes, blackPrefixes, bAlwaysParentClass, webview, false);

                                webview.addOnLayoutChangeListener(new WebViewLayoutListener(injector, webview));
                                getInstance().webViewBindings.put(webview, injector);
                                injector.trackView(webview, webview);
                            }
                        }
                    }
                    continue;
                }

                if (checkViewByReflection(element, sClassname, sMethodname)) {
                    AdDisplayReporter handler = getInstance().viewHandlers.get(element);
                    if (handler == null) {
                        handler = new AdDisplayReporter(adName);
                        getInstance().viewHandlers.put(element, handler);
                    } else if (!bLocalizeDisplay) {
                        continue;
                    }
                    handler.reportDisplayed(element);
                }
            }

        } catch (ClassNotFoundException e) {
            LogUtils.LogError(decode('\0', 203, 28).intern(), decode('\ue496', 363, 20).intern() + typeName + decode('\0', 383, 3).intern() + e.getLocalizedMessage());
        }
    }

    private static boolean initRecyclerSupport() {
        boolean OK = true;
        if (getInstance().recyclerHandlers == null) {
            getInstance().recyclerHandlers = new WeakHashMap<View, RecyclerScrollTracker>();
            try {
                getInstance().reflectionReady = true;
                LogUtils.LogDebug(decode('\0', 203, 28).intern(), decode('\ube31', 386, 30).intern());

            } catch (Throwable e) {
                getInstance().reflectionReady = false;
                OK = false;
                LogUtils.LogDebug(decode('\0', 203, 28).intern(), decode('\uf81d', 416, 34).intern());
            }
        } else {
            OK = getInstance().reflectionReady;
        }
        return OK;
    }

    private static boolean checkViewByReflection(View element, String className, String methodName) {
        if (TextUtils.isEmpty(className)) {
            return true;
        }
        if (TextUtils.isEmpty(methodName)) {
            return true;
        }
        try {
            Class<?> cls = Class.forName(className);
            Method method = cls.getDeclaredMethod(methodName, Object.class);
            method.setAccessible(true);
            return (Boolean) method.invoke(null, element);
        } catch (Exception e) {
            LogUtils.LogError(decode('\0', 203, 28).intern(), decode('\u5c28', 231, 25).intern() + className, e);
            return false;
        }
    }

    private static synchronized void ensureInitialized() {
        if (instance == null) {
            instance = new TrackingManager();

            LocalEventManager.register(LocalEventConsts.EVENT_ACTIVITY_CREATED, new LocalEvent() {
                @Override
                public void onEvent(JSONObject data, Object... args) {
                    getInstance().onActivityCreated((Activity) getParam(0, args), (Bundle) getParam(1, args));
                }
            });
            LocalEventManager.register(LocalEventConsts.EVENT_ACTIVITY_SAVE_INSTANCE_STATE, new LocalEvent() {
                @Override
                public void onEvent(JSONObject data, Object... args) {
                    getInstance().onActivitySaveInstanceState((Activity) getParam(0, args), (Bundle) getParam(1, args));
                }
            });
            LocalEventManager.register(LocalEventConsts.EVENT_ACTIVITY_RESUMED, new LocalEvent() {
                @Override
                public void onEvent(JSONObject data, Object... args) {
                    getInstance().onActivityResumed((Activity) getParam(0, args));
                }
            });
            LocalEventManager.register(LocalEventConsts.EVENT_ACTIVITY_PAUSED, new LocalEvent() {
                @Override
                public void onEvent(JSONObject data, Object... args) {
                    getInstance().onActivityPaused((Activity) getParam(0, args));
                }
            });
            LocalEventManager.register(LocalEventConsts.EVENT_ACTIVITY_STOPPED, new LocalEvent() {
                @Override
                public void onEvent(JSONObject data, Object... args) {
                    getInstance().onActivityStopped((Activity) getParam(0, args));
                }
            });
            LocalEventManager.register(LocalEventConsts.EVENT_ACTIVITY_STARTED, new LocalEvent() {
                @Override
                public void onEvent(JSONObject data, Object... args) {
                    getInstance().onActivityStarted(data);
                }
            });
            LocalEventManager.register(LocalEventConsts.EVENT_ACTIVITY_DESTROYED, new LocalEvent() {
                @Override
                public void onEvent(JSONObject data, Object... args) {
                    getInstance().onActivityDestroyed((Activity) getParam(0, args));
                }
            });
        }
    }

    static synchronized TrackingManager getInstance() {
        return instance;
    }

    private static TrackingManager instance;

    public TrackingManager() {
    }

    public final void onActivityCreated(Activity act, Bundle savedInstanceState) {
        for (ActivityWebViewTracker tracker : adBindings.values()) {
            tracker.restoreState(act, savedInstanceState);
        }
    }

    public final void onActivitySaveInstanceState(Activity act, Bundle outState) {
        for (ActivityWebViewTracker tracker : adBindings.values()) {
            tracker.saveState(act, outState);
        }
    }

    public final void onActivityResumed(Activity act) {
        for (ActivityWebViewTracker tracker : adBindings.values()) {
            tracker.trackActivity(act);
        }
    }

    public final void onActivityPaused(Activity act) {
        for (ActivityWebViewTracker tracker : adBindings.values()) {
            tracker.sendActivityEvent(act);
        }
    }

    public final void onActivityStarted(JSONObject eventData) {
        String activityName = eventData.optString(LocalEventConsts.EVENT_KEY_ACTIVITY);
        for (ActivityWebViewTracker tracker : adBindings.values()) {
            tracker.checkClass(activityName);
        }
    }

    public final void onActivityStopped(Activity act) {
        for (ActivityWebViewTracker tracker : adBindings.values()) {
            tracker.onBeforeActivityFinish(act);
        }
    }

    public final void onActivityDestroyed(Activity act) {
        for (ActivityWebViewTracker tracker : adBindings.values()) {
            tracker.onActivityFinish(act);
        }
    }

    private HashMap<String, ActivityWebViewTracker> adBindings = new HashMap<String, ActivityWebViewTracker>();

    private HashMap<String, WebViewAdTracker> singlePageBindings = new HashMap<String, WebViewAdTracker>();

    HashMap<String, JSONObject> pendingConfigs = new HashMap<String, JSONObject>();

    private WeakHashMap<WebView, TrackerBase> webViewBindings = new WeakHashMap<WebView, TrackerBase>();

    private WeakHashMap<View, AdDisplayReporter> viewHandlers = new WeakHashMap<View, AdDisplayReporter>();


    static final class RecyclerScrollTracker extends RecyclerView.OnScrollListener {
        private static char[] substitutionTable = {};
        private static char tableWidth = '\u0005';

        private HashSet<JSONObject> configs = new HashSet<JSONObject>();
        private WeakHashMap<View, Boolean> layoutViews = new WeakHashMap<View, Boolean>();

        // Decodes a string by character pairs using the substitution table.
        private static String decode(int length, String encoded, byte shift) {
            char[] input = encoded.toCharArray();
            char[] table = substitutionTable;
            char width = tableWidth;
            char[] output = new char[length];
            if (length % 2 != 0) {
                length--;
                output[length] = (char) (input[length] - shift);
            }
            if (length > 1) {
                for (int i = 0; i < length; i += 2) {
                    char first = input[i];
                    char second = input[i + 1];
                    if (first != second) {
                        int row1 = first / width;
                        int col1 = first % width;
                        int row2 = second / width;
                        int col2 = second % width;
                        if (col1 != col2) {
                            if (row1 == row2) {
                                int newCol1 = (col1 + width - 1) % width;
                                int newCol2 = (col2 + width - 1) % width;
                                output[i] = table[newCol1 + row1 * width];
                                output[i + 1] = table[newCol2 + row2 * width];
                            } else {
                                output[i] = table[row1 * width + col2];
                                output[i + 1] = table[col1 + row2 * width];
                            }
                        } else {
                            int newRow1 = (row1 + width - 1) % width;
                            int newRow2 = (row2 + width - 1) % width;
                            output[i] = table[newRow1 * width + col1];
                            output[i + 1] = table[newRow2 * width + col2];
                        }
                    } else {
                        output[i] = (char) (first - shift);
                        output[i + 1] = (char) (second - shift);
                    }
                }
            }
            return new String(output);
        }

        @Override
        public final void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            try {
                attachLayoutListeners(recyclerView);

            } catch (Exception e) {
                ErrorReporter.logException(decode(28, "", (byte) 120).intern(), decode(19, "", (byte) 28).intern(), e, false);
            }
        }

        private void attachLayoutListeners(RecyclerView recyclerView) {
            boolean newListener;
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                synchronized (layoutViews) {
                    newListener = (layoutViews.containsKey(recyclerView.getChildAt(i)) == false);
                    if (newListener) {
                        layoutViews.put(recyclerView.getChildAt(i), true);
                    }
                }
                if (newListener) {
                    final RecyclerScrollTracker self = this;
                    recyclerView.getChildAt(i).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        private static char[] decodeTable = {};

                        // Decodes a string from a slice of the table, a bit pattern, a rotation and a shift.
                        private static String decodeString(String pattern, int[] params) {
                            byte[] bits;
                            if (pattern != null) {
                                try {
                                    bits = pattern.getBytes("");
                                } catch (UnsupportedEncodingException e) {
                                    throw new IllegalStateException(e);
                                }
                            } else {
                                bits = null;
                            }
                            int start = params[0];
                            int length = params[1];
                            int shift = params[2];
                            int rotation = params[3];
                            char[] chars = new char[length];
                            System.arraycopy(decodeTable, start, chars, 0, length);
                            if (bits != null) {
                                char[] unpacked = new char[length];
                                char last = '\0';
                                for (int i = 0; i < length; i++) {
                                    if (bits[i] == 1) {
                                        unpacked[i] = (char) ((chars[i] << 1) + 1 - last);
                                    } else {
                                        unpacked[i] = (char) ((chars[i] << 1) - last);
                                    }
                                    last = unpacked[i];
                                }
                                chars = unpacked;
                            }
                            if (rotation > 0) {
                                char[] copy = new char[length];
                                System.arraycopy(chars, 0, copy, 0, length);
                                System.arraycopy(copy, 0, chars, length - rotation, rotation);
                                System.arraycopy(copy, rotation, chars, 0, length - rotation);
                            }
                            char[] reversed = new char[length];
                            for (int i = 0; i < length; i++) {
                                reversed[i] = chars[length - i - 1];
                            }
                            if (shift > 0) {
                                for (int i = 0; i < length; i++) {
                                    reversed[i] -= params[2];
                                }
                            }
                            return new String(reversed);
                        }

                        @Override
                        public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            try {
                                self.applyToView(v);

                            } catch (Exception e) {
                                ErrorReporter.logException(decodeString(null, new int[]{}).intern(), decodeString("", new int[]{}).intern(), e, false);
                            }
                        }
                    });
                    applyToView(recyclerView.getChildAt(i));
                }
            }
        }

        private void applyToView(View child) {
            for (JSONObject config : configs) {
                applyConfigFromScroll(config, child);
            }
        }

        final void addConfig(JSONObject config) {
            this.configs.add(config);
        }
    }

    static final class AbsListScrollTracker implements AbsListView.OnScrollListener {
        private static int decodeOffset = 142;

        // Decodes a string by shifting, rotating and reversing its characters.
        private static String decode(int length, int delta, String str, int rotation) {
            char[] encData = str.toCharArray();
            char[] decoded = new char[length];
            for (int i = 0; i < length; i++) {
                decoded[i] = (char) (encData[i] + delta);
                decoded[i] -= decodeOffset;
            }
            if (rotation > 0) {
                char[] copy = new char[length];
                System.arraycopy(decoded, 0, copy, 0, length);
                System.arraycopy(copy, 0, decoded, length - rotation, rotation);
                System.arraycopy(copy, rotation, decoded, 0, length - rotation);
            }
            char[] reversed = new char[length];
            for (int i = 0; i < length; i++) {
                reversed[i] = decoded[length - i - 1];
            }
            return new String(reversed);
        }

        private WeakReference<AbsListView> viewRef;
        private AbsListView.OnScrollListener delegate;
        private HashSet<JSONObject> configs = new HashSet<JSONObject>();
        private WeakHashMap<View, Boolean> layoutViews = new WeakHashMap<View, Boolean>();

        AbsListScrollTracker(AbsListView scroller, AbsListView.OnScrollListener delegate) {
            this.viewRef = new WeakReference<AbsListView>(scroller);
            this.delegate = delegate;
            final AbsListScrollTracker self = this;
            addFrameListener(new FrameListener() {
                @Override
                public void onFrameChanged() {
                    AbsListView view = self.viewRef.get();
                    boolean shouldRemove;
                    if (view != null) {
                        shouldRemove = view.getParent() == null;
                    } else {
                        shouldRemove = true;
                    }
                    if (shouldRemove) {
                        removeFrameListener(this);

                    } else {
                        AbsListView.OnScrollListener currentListener = EventUtils.getScrollListener(view);
                        if (currentListener != self) {
                            if (currentListener instanceof AbsListScrollTracker) {
                                AbsListScrollTracker tracker = (AbsListScrollTracker) currentListener;
                                currentListener = tracker.delegate;
                                self.configs.addAll(tracker.configs);
                            }
                            self.delegate = currentListener;
                            view.setOnScrollListener(self);
                        }
                    }
                }
            });
        }

        @Override
        public final void onScrollStateChanged(AbsListView absListView, int scrollState) {
            if (this.delegate != null) {
                this.delegate.onScrollStateChanged(absListView, scrollState);
            }
        }

        @Override
        public final void onScroll(final AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            try {
                attachLayoutListeners(absListView);

            } catch (Exception e) {
                ErrorReporter.logException(decode(28, 236, "", 25).intern(), decode(17, 238, "", 13).intern(), e, false);
            }
            if (this.delegate != null) {
                this.delegate.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }

        private void attachLayoutListeners(AbsListView absListView) {
            boolean newListener;
            for (int i = 0; i < absListView.getChildCount(); i++) {
                synchronized (this.layoutViews) {
                    newListener = (this.layoutViews.containsKey(absListView.getChildAt(i)) == false);
                    if (newListener) {
                        this.layoutViews.put(absListView.getChildAt(i), true);
                    }
                }
                if (newListener) {
                    final AbsListScrollTracker self = this;
                    absListView.getChildAt(i).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        private static char cipherKey1 = '\uf292';
                        private static char cipherKey3 = '\ub526';
                        private static char cipherKey4 = '\ua02d';
                        private static char cipherKey2 = '\udd0d';

                        // Decodes a string pair by pair; the first decoded char holds the length.
                        private static String decodeString(String str) {
                            char[] input = str.toCharArray();
                            char[] output = new char[input.length];
                            char[] pair = new char[2];
                            for (int i = 0; i < input.length; i += 2) {
                                pair[0] = input[i];
                                pair[1] = input[i + 1];
                                ViewCipher.decode(pair, cipherKey1, cipherKey2, cipherKey3, cipherKey4);
                                output[i] = pair[0];
                                output[i + 1] = pair[1];
                            }
                            char length = output[0];
                            return new String(output, 1, length);
                        }

                        @Override
                        public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            try {
                                self.applyToView(view);

                            } catch (Exception e) {
                                ErrorReporter.logException(decodeString("").intern(), decodeString("").intern(), e, false);
                            }
                        }
                    });
                    applyToView(absListView.getChildAt(i));
                }
            }
        }

        private void applyToView(View child) {
            for (JSONObject config : configs) {
                applyConfigFromScroll(config, child);
            }
        }

        final void addConfig(JSONObject config) {
            this.configs.add(config);
        }
    }

    private FrameDispatcher frameDispatcher = new FrameDispatcher();

    private HashMap<FieldCacheKey, FieldPath> fieldCache = new HashMap<FieldCacheKey, FieldPath>();

    static final class FieldPath {
        private ArrayList<Field> fields = new ArrayList<Field>();

        final void addField(Field field) {
            fields.add(field);
        }

        final void removeField(Field field) {
            fields.remove(field);
        }

        final ArrayList<Field> getFields() {
            return fields;
        }
    }

    static final class ScrollListenerList extends ArrayList<RecyclerView.OnScrollListener> {
        ScrollListenerList(List<RecyclerView.OnScrollListener> source) {
            if (source != null) {
                addAll(source);
            }
        }

        @Override
        public final void clear() {
            List<RecyclerView.OnScrollListener> mine = new ArrayList<RecyclerView.OnScrollListener>();
            for (RecyclerView.OnScrollListener listener : this) {
                if (listener instanceof RecyclerScrollTracker) {
                    mine.add(listener);
                }
            }

            super.clear();
            addAll(mine);
        }
    }

    private boolean reflectionReady;
    private Field listField;
    private WeakHashMap<View, RecyclerScrollTracker> recyclerHandlers;

    public static Activity getCurrentActivity() {
        Activity activity = null;
        if (ActivityProvider.getInstance().getActivityHolder() != null) {
            activity = ActivityProvider.getInstance().getActivityHolder().getActivity();
        }
        return activity;
    }

    /**
     * Find the first view of the specified type in the activity's structure.<br/>
     * If a container id is given, its descendants are searched first; the whole content hierarchy is then examined.
     */
    public static <E extends View> E findFirstView(Activity activity, Class<E> searchedType,
                                                   int containerId, String classNamePrefix) {
        List<View> result = findViews(activity, searchedType, containerId, classNamePrefix, true, false);
        return (E) (result.size() > 0 ? result.get(0) : null);
    }

    /**
     * Find all the views of the specified type in the activity's structure.<br/>
     * If a container id is given, its descendants are searched first; the whole content hierarchy is then examined.
     */
    public static ArrayList<View> findViews(Activity activity, Class searchedType, int containerId,
                                            String classNamePrefix, boolean firstOnly, boolean searchInsideMatches) {
        ArrayList<View> result = new ArrayList<View>();

        if (containerId != -1) {
            View container = activity.findViewById(containerId);
            // is it a view of the searched type?
            if (searchedType.isInstance(container)) {
                result.add(container);

                // is it the only one we're looking for?
                if (firstOnly) {
                    return result;
                }
            }

            // search in the specified container
            List<View> found = collectViews(container, searchedType, classNamePrefix, firstOnly, searchInsideMatches);
            result.addAll(found);

            // if we're on the lookout for the first one only and we found a match, return
            if (found.size() > 0 && firstOnly) {
                return result;
            }
        }

        // search in all other containers
        View contentView = activity.findViewById(android.R.id.content);
        if (contentView != null) {
            result.addAll(findViewsFromRoot(contentView, searchedType, classNamePrefix, firstOnly, searchInsideMatches));
        }

        return result;
    }

    private static ArrayList<View> findViewsFromRoot(View view, Class searchedType, String classNamePrefix,
                                                     boolean firstOnly, boolean searchInsideMatches) {
        View current = view;

        // find the top of the current view hierarchy
        while (current.getParent() != null && current.getParent() instanceof ViewGroup) {
            current = (View) current.getParent();
        }

        return collectViews(current, searchedType, classNamePrefix, firstOnly, searchInsideMatches);
    }

    public static ArrayList<View> collectViews(View viewRoot, Class searchedType, String classNamePrefix,
                                               boolean firstOnly, boolean searchInsideMatches) {
        ArrayList<View> result = new ArrayList<View>();

        if (viewRoot instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) viewRoot;
            for (int idx = 0; idx < container.getChildCount(); idx++) {
                View view = container.getChildAt(idx);

                // is it a view of the searched type?
                if (searchedType.isInstance(view)) {
                    if (classNamePrefix == null || view.getClass().getName().startsWith(classNamePrefix)) {
                        result.add(view);

                        // is it the only one we're looking for?
                        if (firstOnly) {
                            return result;
                        } else {
                            if (searchInsideMatches) {
                                result.addAll(collectViews(view, searchedType, classNamePrefix, firstOnly, searchInsideMatches));
                            }
                            continue;
                        }
                    }
                }

                // if not, is it a child view that matches the searched type?
                List<View> found = collectViews(view, searchedType, classNamePrefix, firstOnly, searchInsideMatches);
                result.addAll(found);

                if (found.size() > 0 && firstOnly) {
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * Finds a field in <code>parent</code>, searched recursively up to <code>depth</code> levels,
     * that the given <code>checker</code> accepts. The path to a found field is cached per parent class,
     * checker, getter, filters and depth.
     *
     * @param parent  The parent object in which to search.
     * @param checker A checker for the important field.
     * @param getter  Supplies the fields of each searched object.
     * @param filters Class-name prefixes that decide which field values are searched further.
     * @param depth   The recursion depth.
     * @param <T>     Type of the field.
     * @return An {@link IntegrationUtils.ObjectField} instance pointing to the original
     * field, or <code>null</code> if no field was found.
     */
    public static <T> IntegrationUtils.ObjectField<T> findObjectField(final Object parent,
                                                                      final IntegrationUtils.ObjectFieldChecker checker,
                                                                      final IntegrationUtils.FieldGetter getter,
                                                                      final List<String> filters,
                                                                      final int depth) {
        ensureInitialized();
        FieldCacheKey key = new FieldCacheKey(parent.getClass(), checker.getClass(),
                getter.getClass(), filters, depth);
        FieldPath fieldPath = getInstance().fieldCache.get(key);
        if (fieldPath != null) {
            IntegrationUtils.ObjectField<T> cachedField = resolveCachedField(parent, fieldPath);
            if (cachedField != null && checkField(checker, cachedField) == true) {
                return cachedField;
            }
            getInstance().fieldCache.remove(key);
        }

        fieldPath = new FieldPath();
        IntegrationUtils.ObjectField<T> newField = searchField(parent, checker, getter, filters, depth, 0,
                new HashSet<Object>(), fieldPath);
        if (newField != null) {
            getInstance().fieldCache.put(key, fieldPath);
        }
        return newField;
    }

    private static <T> IntegrationUtils.ObjectField<T> resolveCachedField(Object obj, FieldPath path) {
        try {
            Object currentValue = obj;
            Object parentObject = null;
            Field field = null;

            Iterator<Field> iter = path.getFields().iterator();
            while (iter.hasNext()) {
                field = iter.next();
                // the search steps through weak references, so the path does too
                if (currentValue instanceof WeakReference) {
                    currentValue = ((WeakReference) currentValue).get();
                }
                Object value = field.get(currentValue);
                parentObject = currentValue;
                currentValue = value;
            }
            return createObjectField(field, parentObject);

        } catch (Exception e) {
            LogUtils.LogError(decode('\0', 203, 28).intern(), decode('\u2922', 534, 35).intern(), e);
        }
        return null;
    }

    private static <T> IntegrationUtils.ObjectField<T> searchField(final Object obj, final IntegrationUtils.ObjectFieldChecker checker,
                                                                   final IntegrationUtils.FieldGetter getter, final List<String> filters,
                                                                   final int maxDepth, final int depth, Set<Object> seenObjects,
                                                                   FieldPath path) {
        if (depth == maxDepth || obj == null || seenObjects.contains(obj)) {
            return null;
        }

        if (depth > 0 && obj instanceof Activity) {
            return null;
        }
        seenObjects.add(obj);

        IntegrationUtils.ObjectField<T> match;
        for (Field field : getter.get(obj)) {
            try {
                field.setAccessible(true);

                path.addField(field);
                match = createObjectField(field, obj);
                if (checkField(checker, match)) {
                    return match;
                }

                if (field.get(obj) instanceof WeakReference &&
                        ((WeakReference) field.get(obj)).get() != null) {
                    match = searchField(((WeakReference) field.get(obj)).get(), checker, getter,
                            filters, maxDepth, depth + 1, seenObjects, path);
                } else {
                    Object value = field.get(obj);
                    if (value == null || filterPackage(filters, value) == false) {
                        match = null;
                    } else {
                        match = searchField(field.get(obj), checker, getter, filters, maxDepth, depth + 1, seenObjects, path);
                    }
                }

                if (match != null) {
                    return match;
                }
                path.removeField(field);

            } catch (IllegalAccessException e) {
                LogUtils.LogError(decode('\0', 203, 28).intern(), decode('\0', 569, 7).intern() + e.getLocalizedMessage());
            }
        }
        return null;
    }

    // Decides whether a field value is searched further: by class-name prefix or by package.
    private static boolean filterPackage(List<String> filters, Object object) {
        if (TrackingManager.class.getName().startsWith(decode('\ud567', 576, 10).intern())) {
            for (String pref : filters) {
                if (object.getClass().getName().startsWith(pref)) {
                    return true;
                }
            }
            return false;
        }

        if (TrackingManager.class.getPackage() == null) {
            if (object.getClass().getPackage() == null) {
                return true;
            }
        }
        if (TrackingManager.class.getPackage() != null
                && TrackingManager.class.getPackage().equals(object.getClass().getPackage())) {
            return true;
        }

        return false;
    }

    private static boolean checkField(IntegrationUtils.ObjectFieldChecker checker, IntegrationUtils.ObjectField field) {
        boolean check = false;
        try {
            check = checker.check(field);
        } catch (Exception e) {
        }
        return check;
    }

    /**
     * Create a {@link FieldValue} instance wrapping
     * the given Java <code>field</code> and its <code>owner</code> instance.
     */
    public static FieldValue createObjectField(Field field, Object owner) {
        return new FieldValue<>(field, owner);
    }

    static final class FieldCacheKey {
        private Class objectClass;
        private Class<? extends IntegrationUtils.ObjectFieldChecker> checkerClass;
        private Class<? extends IntegrationUtils.FieldGetter> getterClass;
        private List<String> filters;
        private int depth;

        FieldCacheKey(Class cls, Class<? extends IntegrationUtils.ObjectFieldChecker> checker,
                      Class<? extends IntegrationUtils.FieldGetter> getter, List<String> filters, int depth) {
            this.objectClass = cls;
            this.checkerClass = checker;
            this.getterClass = getter;
            this.filters = filters;
            this.depth = depth;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) return true;
            if (other == null || getClass() != other.getClass()) return false;

            FieldCacheKey that = (FieldCacheKey) other;

            if (depth != that.depth) {
                return false;
            }
            if (objectClass != null ? !objectClass.equals(that.objectClass) : that.objectClass != null) {
                return false;
            }
            if (checkerClass != null ? !checkerClass.equals(that.checkerClass) : that.checkerClass != null) {
                return false;
            }
            if (getterClass != null ? !getterClass.equals(that.getterClass) : that.getterClass != null) {
                return false;
            }
            if (filters != null ? !filters.equals(that.filters) : that.filters != null) {
                return false;
            }

            return true;
        }

        @Override
        public final int hashCode() {
            int result = objectClass != null ? objectClass.hashCode() : 0;
            result = 31 * result + (checkerClass != null ? checkerClass.hashCode() : 0);
            result = 31 * result + (getterClass != null ? getterClass.hashCode() : 0);
            result = 31 * result + (filters != null ? filters.hashCode() : 0);
            result = 31 * result + depth;
            return result;
        }
    }

    /**
     * A simple implementation of the {@link IntegrationUtils.ObjectField} interface.
     *
     * @param <T>
     */
    public static final class FieldValue<T> implements IntegrationUtils.ObjectField<T> {
        FieldValue(Field field, Object owner) {
            this.field = field;
            this.owner = owner;
        }

        @Override
        public final T getValue() {
            T value = null;
            try {
                value = (T) field.get(owner);
            } catch (Exception e) {
            }
            return value;
        }

        @Override
        public final void setValue(T value) {
            try {
                field.set(owner, value);
            } catch (Exception e) {
            }
        }

        @Override
        public final Field getField() {
            return field;
        }

        private Field field;
        private Object owner;
    }
}
