package com.dralatec.traceback;

import org.json.JSONObject;

/**
 * A handler of a local event, registered under an event name with {@link LocalEventManager}.
 */
public abstract class LocalEvent {

    public abstract void onEvent(JSONObject data, Object... args);

    /**
     * @return args[index], or null when there is no such argument.
     */
    public Object getParam(int index, Object... args) {
        return args != null && index >= 0 && index < args.length ? args[index] : null;
    }
}
