/*
 * Wraps a JSON object so it can be handed out as an AdAction, returning the same reference that
 * was given to the constructor.
 */
package com.dralatec.traceback.adevents;

import com.dralatec.traceback.AdAction;

import org.json.JSONObject;

public final class JsonAdAction implements AdAction {

    private JSONObject action;

    public JsonAdAction(JSONObject action) {
        this.action = action;
    }

    @Override
    public final JSONObject getAction() {
        return action;
    }
}
