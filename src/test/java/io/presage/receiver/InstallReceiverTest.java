/*
 * Checks that InstallReceiver turns package broadcasts into Presage starts. Added, removed and
 * replaced broadcasts for package:com.example.game each yield one start bundle whose event is
 * install, uninstall or update. The bundle carries the package and repeats both fields in a JSON
 * data string. An added broadcast marked as replacing yields none. Before each test the shared
 * start list of the Presage singleton is cleared and the receiver is re-registered with its full
 * manifest filter.
 */
package io.presage.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import io.presage.Presage;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {

    private static final String PACKAGE = "com.example.game";

    /**
     * The same list object the singleton fills; tests clear it and remove entries from it.
     */
    private final List<Bundle> starts = Presage.getInstance().getStarts();

    /**
     * Robolectric registers the manifest's receivers with their actions only, so no package: intent
     * would match; give the manifest's InstallReceiver its whole manifest filter (actions and the
     * package scheme, as the package manager parsed it), as a device delivers to it.
     */
    @Before
    public void registerWithTheManifestFilter() {
        // Starts left by an earlier test would otherwise be counted.
        starts.clear();
        Application app = RuntimeEnvironment.getApplication();
        List<IntentFilter> filters = shadowOf(app.getPackageManager())
                .getIntentFiltersForReceiver(new ComponentName(app, InstallReceiver.class));
        // The manifest must declare exactly one filter for the receiver.
        assertEquals(1, filters.size());
        int registered = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof InstallReceiver) {
                // Unregistering first keeps the receiver from being registered twice, which would
                // deliver each broadcast twice and double the start count.
                app.unregisterReceiver(wrapper.getBroadcastReceiver());
                app.registerReceiver(wrapper.getBroadcastReceiver(), filters.get(0), Context.RECEIVER_EXPORTED);
                registered++;
            }
        }
        assertEquals(1, registered);
    }

    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Delivery runs on the main looper, so it must be idled before the starts are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent packageIntent(String action) {
        // The package: data scheme is what the manifest filter matches; without it no broadcast
        // reaches the receiver.
        return new Intent(action, Uri.parse("package:" + PACKAGE));
    }

    @Test
    public void packageBroadcastsStartPresageWithTheirEvent() throws Exception {
        String[][] cases = {
                {Intent.ACTION_PACKAGE_ADDED, "install"},
                {Intent.ACTION_PACKAGE_REMOVED, "uninstall"},
                {Intent.ACTION_PACKAGE_REPLACED, "update"}};
        // For example, ACTION_PACKAGE_REMOVED gives event "uninstall" and package
        // "com.example.game", in the bundle and again in its JSON data.
        for (String[] c : cases) {
            send(packageIntent(c[0]));
            assertEquals(c[0], 1, starts.size());
            // Removing the start leaves the list empty, so the next case's size check counts only
            // its own start.
            Bundle bundle = starts.remove(0);
            assertEquals(c[1], bundle.getString("event"));
            assertEquals(PACKAGE, bundle.getString("package"));
            JSONObject data = new JSONObject(bundle.getString("data"));
            assertEquals(c[1], data.getString("event"));
            assertEquals(PACKAGE, data.getString("package"));
        }
        // Presage's context must resolve to the test application.
        assertSame(RuntimeEnvironment.getApplication(), Presage.getInstance().getContext().getApplicationContext());
    }

    @Test
    public void addedWhileReplacingStartsNothing() {
        // The replace itself comes as ACTION_PACKAGE_REPLACED, reported as "update".
        send(packageIntent(Intent.ACTION_PACKAGE_ADDED).putExtra(Intent.EXTRA_REPLACING, true));
        assertTrue(starts.isEmpty());
    }
}
