/*
 * Declares a type that supplies an action as a JSON object.
 */
package com.dralatec.traceback;

import org.json.JSONObject;

public interface AdAction {
    JSONObject getAction();
}
