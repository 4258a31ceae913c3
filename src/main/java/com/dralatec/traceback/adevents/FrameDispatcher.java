/*
 * Runs a polling loop on the main looper every 16 ms. add starts it, and run calls each listener
 * and posts itself again. The loop stops once the list is empty. The scheduled flag keeps at most
 * one post pending, so repeated add calls don't start parallel loops.
 */
package com.dralatec.traceback.adevents;

import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.LogUtils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls its frame listeners on the main thread once a frame (16 ms), while it has any.
 */
final class FrameDispatcher implements Runnable {

    private static final long FRAME_MILLIS = 16;

    private final CopyOnWriteArrayList<FrameListener> listeners = new CopyOnWriteArrayList<FrameListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This field is not synchronized, so add and run must both be called on the main thread.
     */
    private boolean scheduled;

    // main thread only
    void add(FrameListener listener) {
        listeners.addIfAbsent(listener);
        if (!scheduled) {
            scheduled = true;
            handler.postDelayed(this, FRAME_MILLIS);
        }
    }

    void remove(FrameListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void run() {
        for (FrameListener listener : listeners) {
            // A failing listener is logged, and the rest are still called in the same frame.
            try {
                listener.onFrameChanged();
            } catch (Throwable t) {
                LogUtils.LogError("FrameDispatcher", "frame listener failed", t);
            }
        }
        // Removing a listener never stops the loop by itself. The loop ends on the next frame that
        // finds the list empty, and a later add starts it again.
        scheduled = !listeners.isEmpty();
        if (scheduled) {
            handler.postDelayed(this, FRAME_MILLIS);
        }
    }
}
