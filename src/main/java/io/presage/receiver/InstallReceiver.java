package io.presage.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.presage.Presage;
import io.presage.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Bundle extras = new Bundle();
        Logger.info("InstallReceiver", String.format("Receive Intent: %s", intent.toString()));
        String eventName = null;
        String packageName = null;
        try {
            packageName = intent.getDataString().split(":")[1];
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        extras.putInt("type", 3);
        if ("android.intent.action.PACKAGE_ADDED".equals(intent.getAction())
                && !intent.getBooleanExtra("android.intent.extra.REPLACING", false)) {
            eventName = "install";
        }
        if (("android.intent.action.PACKAGE_REMOVED".equals(intent.getAction())||
            "android.intent.action.PACKAGE_FULLY_REMOVED".equals(intent.getAction()))
                && !intent.getBooleanExtra("android.intent.extra.REPLACING", false)) {
            eventName = "uninstall";
        }
        if ("android.intent.action.PACKAGE_REPLACED".equals(intent.getAction())) {
            eventName = "update";
        }
        if (eventName != null && packageName != null) {
                extras.putString("event",eventName);
                extras.putString("package",packageName);
                JSONObject data = new JSONObject();
                try {
                    data.put("event", eventName);
                    data.put("package", packageName);
                    extras.putString("data", data.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            Presage.getInstance().setContext(context);
            Presage.getInstance().start(extras);
        }
    }
}
