package com.dralatec.traceback.adevents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.Iterator;

import net.singular.sdk.Singular;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SingularAttributionTest {

    private int attributionReads;

    @Test
    public void attributionIsRequestedOnceSingularReportsItselfInitialized() throws Exception {
        // the app's start called SingularAttribution.start(): its first look and the retry 5 s later
        // find Singular not initialized
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idleFor(Duration.ofSeconds(6));

        JSONObject attribution = new JSONObject() {
            @Override
            public Iterator<String> keys() {
                attributionReads++;
                return super.keys();
            }
        };
        attribution.put("network", "example network");
        Singular.init(attribution);
        assertEquals(0, attributionReads);

        // the next retry, 5 s on, requests the data; the handler reads it
        main.idleFor(Duration.ofSeconds(6));
        assertEquals(1, attributionReads);
    }
}
