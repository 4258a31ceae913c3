package com.dralatec.traceback.adevents;

/**
 * Registers a view lifecycle callback with the bridge on the main thread.
 */
final class CallbackRegistrationTask implements Runnable {

    private final FrameDispatcherBridge bridge;
    private final FrameDispatcherBridge.ViewLifecycleCallback callback;

    CallbackRegistrationTask(FrameDispatcherBridge bridge, FrameDispatcherBridge.ViewLifecycleCallback callback) {
        this.bridge = bridge;
        this.callback = callback;
    }

    @Override
    public void run() {
        bridge.register(callback);
    }
}
