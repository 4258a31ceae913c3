/*
 * Checks that the manifest's application is PaperIoApplication and that setting up MainActivity
 * leaves both LoadingTimeTracker timestamps set, with the app start no later than the activity
 * start.
 */
package io.voodoo.paperio;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import io.voodoo.tools.LoadingTimeTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startSetsBothLoadingTimes() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PaperIoApplication);
        Robolectric.buildActivity(MainActivity.class).setup();

        long startTime = LoadingTimeTracker.getStartTimestamp();
        long activityStartTime = LoadingTimeTracker.getActivityStartTimestamp();
        assertNotEquals(0L, startTime);
        assertNotEquals(-1L, activityStartTime);
        // The message prints both values, e.g. "1000 <= 990" on failure.
        assertTrue(startTime + " <= " + activityStartTime, startTime <= activityStartTime);
    }
}
