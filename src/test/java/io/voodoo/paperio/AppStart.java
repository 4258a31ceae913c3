/*
 * Launches MainActivity through Robolectric as the app would start and prints what came up. The
 * output covers the application class, the launcher activity and whether TrackingManager reports
 * it as current, and both LoadingTimeTracker timestamps. It also lists the class of each loaded
 * integration and the provider's sdkversion. Nothing is asserted; the run fails only if a step
 * throws.
 */
package io.voodoo.paperio;

import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.dralatec.traceback.TracebackListener;
import com.dralatec.traceback.adevents.ActivityProvider;
import com.dralatec.traceback.adevents.TrackingManager;

import io.voodoo.tools.LoadingTimeTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, with Robolectric as the host: launches the launcher activity through the
 * manifest's Application and prints what came up. A run, not a test (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        // setup() runs create, start and resume; visible() also attaches the activity's window.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        System.out.println("application:        " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("launcher activity:  " + activity.getClass().getName()
                + (TrackingManager.getCurrentActivity() == activity ? " (current in the SDK)" : ""));
        System.out.println("startTime:          " + LoadingTimeTracker.getStartTimestamp());
        System.out.println("activityStartTime:  " + LoadingTimeTracker.getActivityStartTimestamp());
        for (TracebackListener integration : ActivityProvider.getInstance().getIntegrations()) {
            System.out.println("integration loaded: " + integration.getClass().getName());
        }
        Cursor cursor = activity.getContentResolver().query(
                Uri.parse("content://io.voodoo.paperio.PresageProvider/sdkversion"), null, null, null, null);
        // The moveToFirst result is not checked; getString(0) reads the first column of the first
        // row.
        cursor.moveToFirst();
        System.out.println("PresageProvider sdkversion: " + cursor.getString(0));
        cursor.close();
    }
}
