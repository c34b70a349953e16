// Stand-in for the Facebook SDK's Graph answer (com.facebook): see GraphRequest.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject jsonObject;
    private final String error;

    GraphResponse(JSONObject jsonObject, String error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    /**
     * A String message here; the Facebook SDK returns a FacebookRequestError.
     */
    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response: " + (error == null ? "graphObject: " + jsonObject : "error: " + error) + "}";
    }
}
