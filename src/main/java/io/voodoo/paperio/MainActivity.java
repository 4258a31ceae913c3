package io.voodoo.paperio;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.voodoo.tools.LoadingTimeTracker;

/**
 * The launcher screen: a plain view stands where the game's engine view would.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoadingTimeTracker.activityStartTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }
}
