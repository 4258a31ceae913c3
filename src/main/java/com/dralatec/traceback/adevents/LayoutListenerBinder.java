/*
 * Ties one NamedLayoutListener to a view's lifecycle. The listener is added as a layout-change
 * listener when the view is attached and removed when it is detached, so it only fires while the
 * view is attached.
 */
package com.dralatec.traceback.adevents;

import android.view.View;

final class LayoutListenerBinder implements FrameDispatcherBridge.ViewLifecycleCallback {

    private NamedLayoutListener listener;

    LayoutListenerBinder(NamedLayoutListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onAttached(View v) {
        v.addOnLayoutChangeListener(listener);
    }

    @Override
    public final void onDetached(View v) {
        v.removeOnLayoutChangeListener(listener);
    }
}
