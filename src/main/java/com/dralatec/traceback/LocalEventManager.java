package com.dralatec.traceback;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Carries the SDK's local events from the integrations and the runtime to their handlers.
 * Every handler runs on the main looper; one that throws is logged and does not stop the others.
 */
public final class LocalEventManager {

    private static final String TAG = "LocalEventManager";

    private static final ConcurrentHashMap<String, List<LocalEvent>> handlers =
            new ConcurrentHashMap<String, List<LocalEvent>>();

    private LocalEventManager() {
    }

    public static void register(String name, LocalEvent handler) {
        List<LocalEvent> list = handlers.get(name);
        if (list == null) {
            handlers.putIfAbsent(name, new CopyOnWriteArrayList<LocalEvent>());
            list = handlers.get(name);
        }
        list.add(handler);
    }

    /**
     * Hands the event to the handlers registered under exactly this name: at once on the main
     * thread, else posted to the main looper.
     */
    public static void post(final String name, final JSONObject data, final Object... args) {
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                List<LocalEvent> list = handlers.get(name);
                if (list == null) {
                    return;
                }
                for (LocalEvent handler : list) {
                    try {
                        handler.onEvent(data, args);
                    } catch (Throwable t) {
                        LogUtils.LogError(TAG, "handler of " + name + " failed", t);
                    }
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delivery.run();
        } else {
            new Handler(Looper.getMainLooper()).post(delivery);
        }
    }
}
