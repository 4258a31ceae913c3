/*
 * Records the process start time before the framework's own setup, then starts the activity
 * provider with this application.
 */
package io.voodoo.paperio;

import android.app.Application;

import com.dralatec.traceback.adevents.ActivityProvider;

import io.voodoo.tools.LoadingTimeTracker;

public class PaperIoApplication extends Application {

    @Override
    public void onCreate() {
        LoadingTimeTracker.startTime = System.currentTimeMillis();
        super.onCreate();
        ActivityProvider.getInstance().start(this);
    }
}
