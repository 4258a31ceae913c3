// Stand-in for the Singular SDK class net.singular.sdk.Singular: reports whether it was
// initialized and hands the attribution data to whoever asks for it.
package net.singular.sdk;

import org.json.JSONObject;

public final class Singular {

    // set by init
    private static boolean initialized;

    // what the attribution service answered for this install
    private static JSONObject attributionData;

    /**
     * Starts the SDK; the data stands for the attribution service's answer.
     */
    public static void init(JSONObject attributionData) {
        Singular.attributionData = attributionData;
        initialized = true;
    }

    /**
     * Calls the handler with the attribution data; nothing happens before init.
     */
    public static void getAttributionData(AttributionDataHandler handler) {
        if (initialized) {
            handler.handle(attributionData);
        }
    }
}
