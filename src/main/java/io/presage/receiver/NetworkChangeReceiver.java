package io.presage.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import io.presage.Presage;
import io.presage.PresageService;
import io.presage.finder.model.IpTracker;
import io.presage.log.Logger;

import java.util.Date;

public class NetworkChangeReceiver extends BroadcastReceiver {

    public static final String TAG = NetworkChangeReceiver.class.getSimpleName();
    public static ConnectionState connectionState = new ConnectionState(new Date(), "UNKNOWN");

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        Logger.debug(TAG, action);
        if (action == null) {
            return;
        }
        if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            IpTracker ipTracker = new IpTracker();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                String networkType = "UNKNOWN";
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    networkType = "WIFI";
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    networkType = activeNetwork.getSubtypeName();
                }
                Date now = new Date();
                long durationInSeconds = (now.getTime() - NetworkChangeReceiver.connectionState.lastChecked.getTime()) / 1000;
                // ignore repeated notifications for the same network within 5 seconds
                if (networkType.equals(NetworkChangeReceiver.connectionState.networkType) && durationInSeconds < 5) {
                    return;
                }
                NetworkChangeReceiver.connectionState.lastChecked = now;
                NetworkChangeReceiver.connectionState.networkType = networkType;
                ipTracker.setConnectionType(networkType);
                ipTracker.setTimestamp(now.getTime());
            } else {
                ipTracker.setTimestamp(new Date().getTime());
                ipTracker.setConnectionType("No_Connection");
            }

            Intent service = new Intent(context, PresageService.class);
            service.setAction("ip_tracker");
            service.putExtra("type", 1);
            service.putExtra("service_name", "ip_tracker");
            service.putExtra("ipTracker", ipTracker);
            service.putExtra("package", context.getPackageName());
            Presage.getInstance().setContext(context);
            Presage.getInstance().start(service.getExtras());
        } else if (action.equals("android.net.wifi.WIFI_STATE_CHANGED")) {
            Presage.getInstance().setContext(context);
            Presage.getInstance().start();
        } else if (action.equals("io.presage.receiver.NetworkChangeReceiver.ONDESTROY")) {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Presage.getInstance().setContext(context);
                    Presage.getInstance().start();
                }
            }, 10000L);
        }

    }

    private static class ConnectionState {
        public Date lastChecked;
        public String networkType;

        public ConnectionState(Date lastChecked, String networkType) {
            this.lastChecked = lastChecked;
            this.networkType = networkType;
        }
    }
}
