package com.dralatec.traceback.adevents;

import com.dralatec.traceback.FrameListener;

/**
 * Removes a frame listener from its dispatcher, posted so that a listener may remove itself
 * inside its own callback.
 */
final class FrameListenerRemovalTask implements Runnable {

    private final FrameDispatcher dispatcher;
    private final FrameListener listener;

    FrameListenerRemovalTask(FrameDispatcher dispatcher, FrameListener listener) {
        this.dispatcher = dispatcher;
        this.listener = listener;
    }

    @Override
    public void run() {
        dispatcher.remove(listener);
    }
}
