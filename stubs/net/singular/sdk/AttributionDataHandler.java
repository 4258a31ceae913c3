// Stand-in for the Singular SDK interface net.singular.sdk.AttributionDataHandler.
package net.singular.sdk;

import org.json.JSONObject;

public interface AttributionDataHandler {

    void handle(JSONObject attributionData);
}
