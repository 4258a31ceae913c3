/*
 * Adds two listeners to TrackingManager's frame callbacks and advances the main looper's clock by
 * 200 ms. The plain listener must be called more than three times in that span. The listener that
 * removes itself inside its own callback must be called exactly once, so removal during a dispatch
 * takes effect before the next frame.
 */
package com.dralatec.traceback.adevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.dralatec.traceback.FrameListener;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FrameListenerTest {

    /**
     * Instance fields; JUnit makes a fresh test object per method, so both start at 0.
     */
    private int frames;
    private int selfRemovingFrames;

    @Test
    public void listenersGetFramesUntilTheyRemoveThemselves() {
        TrackingManager.addFrameListener(new FrameListener() {
            @Override
            public void onFrameChanged() {
                frames++;
            }
        });
        TrackingManager.addFrameListener(new FrameListener() {
            @Override
            public void onFrameChanged() {
                selfRemovingFrames++;
                TrackingManager.removeFrameListener(this);
            }
        });
        // Runs every task due within the next 200 ms of the looper's clock, including repeated
        // frame callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertTrue("frames seen: " + frames, frames > 3);
        assertEquals(1, selfRemovingFrames);
    }
}
