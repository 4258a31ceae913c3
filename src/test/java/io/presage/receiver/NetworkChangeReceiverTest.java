/*
 * Drives NetworkChangeReceiver with broadcasts and checks the Presage starts it records. A
 * connectivity change on Wi-Fi gives one ip_tracker bundle whose IpTracker reports "WIFI" and a
 * positive timestamp, and the same change sent again at once starts nothing. No active network
 * gives "No_Connection". WIFI_STATE_CHANGED gives one null start, and the ONDESTROY action gives
 * another null start after exactly 10 s of looper time.
 */
package io.presage.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import io.presage.Presage;
import io.presage.finder.model.IpTracker;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * NetworkChangeReceiver.connectionState is static and Presage a singleton: the methods here share
 * them, so only the Wi-Fi test leaves a network type behind.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {

    private final List<Bundle> starts = Presage.getInstance().getStarts();

    @Before
    public void forgetEarlierStarts() {
        // The singleton keeps its list across tests, so each test starts from empty.
        starts.clear();
    }

    private static void send(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        // Idling runs the receiver and anything it posted with no delay; delayed work still waits
        // for looper time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setActiveNetwork(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing null leaves no active network, which the receiver reports as "No_Connection".
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /**
     * Checks the fields every ip_tracker start shares (type 1, service name, package), then casts
     * the serialized tracker.
     */
    private static IpTracker ipTracker(Bundle bundle) {
        assertEquals(1, bundle.getInt("type"));
        assertEquals("ip_tracker", bundle.getString("service_name"));
        assertEquals("io.voodoo.paperio", bundle.getString("package"));
        return (IpTracker) bundle.getSerializable("ipTracker");
    }

    @Test
    public void wifiConnectionStartsIpTrackerOnceWithinFiveSeconds() {
        // Arguments: detailed state, type Wi-Fi, subtype 0, available, state connected.
        setActiveNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        send(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(1, starts.size());
        IpTracker tracker = ipTracker(starts.get(0));
        assertEquals("WIFI", tracker.getConnectionType());
        assertTrue(tracker.getTimestamp() > 0);

        // No looper time passes between the two sends, so the second falls within 5 s of the
        // first.
        send(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals("the same network again within 5 s", 1, starts.size());
    }

    @Test
    public void noNetworkTracksNoConnection() {
        setActiveNetwork(null);
        send(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(1, starts.size());
        assertEquals("No_Connection", ipTracker(starts.get(0)).getConnectionType());
    }

    @Test
    public void wifiStateChangeStartsPresageAndOnDestroyAfterTenSeconds() {
        send("android.net.wifi.WIFI_STATE_CHANGED");
        assertEquals(1, starts.size());
        // This start carries no bundle at all.
        assertNull(starts.get(0));

        send("io.presage.receiver.NetworkChangeReceiver.ONDESTROY");
        // 9999 ms and then 1 ms pin the delayed start to exactly 10000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
        assertEquals("before 10 s", 1, starts.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(2, starts.size());
        assertNull(starts.get(1));
    }
}
