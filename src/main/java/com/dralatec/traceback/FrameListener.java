package com.dralatec.traceback;

/**
 * Called on the main thread for each frame that is drawn.
 */
public interface FrameListener {
    void onFrameChanged();
}
