/*
 * Keeps a set of window root views in step with WindowManagerGlobal by polling on each frame, once
 * the first callback has subscribed it through TrackingManager.addFrameListener. Each change is
 * passed on to the callbacks: roots that appear, roots that finish a layout pass, and roots that
 * leave. The roots map ties each known root to the layout listener added to it, so that exact
 * listener can be taken off when the root leaves.
 */
package com.dralatec.traceback.adevents;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManagerGlobal;

import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its callbacks of the app's window root views (activities, dialogs): a root is passed to
 * onAttached when it appears and after each of its layout passes, so that views added to it later
 * are seen, and to onDetached when its window is gone. The window roots are checked on every frame.
 * Main thread only.
 */
final class FrameDispatcherBridge implements FrameListener {

    interface ViewLifecycleCallback {
        void onAttached(View v);

        void onDetached(View v);
    }

    private static FrameDispatcherBridge instance;

    private final CopyOnWriteArrayList<ViewLifecycleCallback> callbacks = new CopyOnWriteArrayList<ViewLifecycleCallback>();
    /**
     * Weak keys let a root that has been garbage-collected drop out of the map without an
     * onDetached call.
     */
    private final WeakHashMap<View, ViewTreeObserver.OnGlobalLayoutListener> roots =
            new WeakHashMap<View, ViewTreeObserver.OnGlobalLayoutListener>();

    static synchronized FrameDispatcherBridge getInstance() {
        if (instance == null) {
            instance = new FrameDispatcherBridge();
        }
        return instance;
    }

    void register(ViewLifecycleCallback callback) {
        callbacks.add(callback);
        // Only the first registration subscribes to frames. This class has no unregister, so it
        // subscribes once.
        if (callbacks.size() == 1) {
            TrackingManager.addFrameListener(this);
        }
        // A late callback is told about the roots already known. The copy keeps the loop from
        // failing if a callback changes the map.
        for (View root : new ArrayList<View>(roots.keySet())) {
            callback.onAttached(root);
        }
    }

    @Override
    public void onFrameChanged() {
        List<View> current = windowViews();
        // Detaches run before attaches, so if one root leaves and another appears in the same
        // frame, onDetached comes first.
        for (View root : new ArrayList<View>(roots.keySet())) {
            if (!current.contains(root)) {
                // roots.remove returns the listener added for this root, so that same object is
                // removed from its observer.
                root.getViewTreeObserver().removeOnGlobalLayoutListener(roots.remove(root));
                for (ViewLifecycleCallback callback : callbacks) {
                    callback.onDetached(root);
                }
            }
        }
        for (final View root : current) {
            if (!roots.containsKey(root)) {
                ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        attached(root);
                    }
                };
                roots.put(root, listener);
                // Each later layout pass calls attached again, so callbacks must tolerate repeated
                // onAttached calls for the same root.
                root.getViewTreeObserver().addOnGlobalLayoutListener(listener);
                attached(root);
            }
        }
    }

    private void attached(View root) {
        for (ViewLifecycleCallback callback : callbacks) {
            callback.onAttached(root);
        }
    }

    private static List<View> windowViews() {
        try {
            return WindowManagerGlobal.getInstance().getWindowViews();
        } catch (Throwable t) {
            LogUtils.LogError("FrameDispatcherBridge", "window views unavailable", t);
            return new ArrayList<View>();
        }
    }
}
