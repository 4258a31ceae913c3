/*
 * Checks that the integration loader leaves the Vungle integration out without stopping. The
 * loader must log exactly one error naming the class, ending in " skipped" and carrying a plain
 * RuntimeException. Calling initialize directly must fail the same way, while the name and version
 * getters still return non-empty text.
 */
package com.dralatec.traceback.integrations.vungle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.text.TextUtils;
import android.util.Log;

import com.dralatec.traceback.TracebackListener;
import com.dralatec.traceback.adevents.ActivityProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VungleIntegrationTest {

    @Test
    public void skippedCleanlyAtStartYetAnswersItsNameAndVersions() {
        // the ad activities it looks for are named by hidden strings: none loads, so the loader skips it
        int unityAds = 0;
        for (TracebackListener integration : ActivityProvider.getInstance().getIntegrations()) {
            assertFalse(integration instanceof VungleIntegration);
            // Counted by simple name, so exactly one loaded UnityAdsIntegration is required.
            if (integration.getClass().getSimpleName().equals("UnityAdsIntegration")) {
                unityAds++;
            }
        }
        assertEquals("the loader went on after it", 1, unityAds);
        ShadowLog.LogItem skip = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.ERROR && item.msg.contains(VungleIntegration.class.getName())) {
                // The skip == null part fails on a second matching error, so exactly one skip log
                // is allowed.
                assertTrue(item.msg, skip == null && item.msg.endsWith(" skipped"));
                skip = item;
            }
        }
        assertNotNull(skip);
        // Exact class comparison: a subclass of RuntimeException would fail here.
        assertEquals(RuntimeException.class, skip.throwable.getClass());

        VungleIntegration vungle = new VungleIntegration();
        try {
            vungle.initialize(RuntimeEnvironment.getApplication());
            fail("no Vungle ad activity loads");
        } catch (RuntimeException expected) {
            assertEquals(RuntimeException.class, expected.getClass());
        }
        // The getters must answer even though initialize threw.
        assertFalse(TextUtils.isEmpty(vungle.getListenerName()));
        assertFalse(TextUtils.isEmpty(vungle.getListenerVersion()));
        assertFalse(TextUtils.isEmpty(vungle.getMinSdkVersion()));
        assertFalse(TextUtils.isEmpty(vungle.getMaxSdkVersion()));
        assertFalse(TextUtils.isEmpty(vungle.getSdkVersion()));
    }
}
