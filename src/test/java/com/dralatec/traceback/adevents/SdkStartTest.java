/*
 * Checks that app start has already created the SDK's ad event tracker and a TrackingManager
 * instance. It then registers a probe on each of seven activity lifecycle events and drives
 * MainActivity from create to destroy with Robolectric. Every event must reach its probe with the
 * Activity as its first argument. The started event must also name the activity's class, and the
 * save-instance-state event must carry a second argument. Finally, no error-level log entry may
 * begin with "handler of activity.".
 */
package com.dralatec.traceback.adevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;

import io.voodoo.paperio.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    private final List<String> seen = new ArrayList<String>();

    /**
     * Registers under the bare event name; the started event must carry the activity's class name
     * under EVENT_KEY_ACTIVITY, and the save-instance-state event must carry the Bundle as its
     * second argument.
     */
    private void probe(final String name) {
        LocalEventManager.register(name, new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... args) {
                Object first = getParam(0, args);
                assertTrue(name, first instanceof Activity);
                if (name.equals(LocalEventConsts.EVENT_ACTIVITY_STARTED)) {
                    assertEquals(first.getClass().getName(), data.optString(LocalEventConsts.EVENT_KEY_ACTIVITY));
                }
                if (name.equals(LocalEventConsts.EVENT_ACTIVITY_SAVE_INSTANCE_STATE)) {
                    assertNotNull(getParam(1, args));
                }
                // Recorded only after its checks pass, so a probe whose assertion throws leaves
                // the event unseen.
                seen.add(name);
            }
        });
    }

    @Test
    public void appStartStartsTheSdkAndPostsTheActivityLifecycle() {
        assertNotNull("the Application started the SDK", ActivityProvider.getInstance().getAdEventTracker());
        assertNotNull("an integration's frame listener started the tracking manager", TrackingManager.getInstance());
        String[] events = {LocalEventConsts.EVENT_ACTIVITY_CREATED, LocalEventConsts.EVENT_ACTIVITY_STARTED,
                LocalEventConsts.EVENT_ACTIVITY_RESUMED, LocalEventConsts.EVENT_ACTIVITY_PAUSED,
                LocalEventConsts.EVENT_ACTIVITY_SAVE_INSTANCE_STATE, LocalEventConsts.EVENT_ACTIVITY_STOPPED,
                LocalEventConsts.EVENT_ACTIVITY_DESTROYED};
        // Probes go in before the activity is built, so the created event fired by setup() is not
        // missed.
        for (String event : events) {
            probe(event);
        }
        // setup() runs create, start, postCreate, resume and visible in that order.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // After resume, the SDK reports this very activity as its current one.
        assertSame(controller.get(), TrackingManager.getCurrentActivity());
        // Drives the remaining four events in lifecycle order; the Bundle given here reaches the
        // save-instance-state probe.
        controller.pause().saveInstanceState(new Bundle()).stop().destroy();

        // Checks presence only; order and duplicates are not checked.
        for (String event : events) {
            assertTrue(event, seen.contains(event));
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // An entry passes if it is below ERROR, or if it is an error whose message does not
            // start with the activity handler prefix.
            assertTrue(item.msg, item.type < Log.ERROR || !item.msg.startsWith("handler of activity."));
        }
    }
}
