// Stand-in for the Facebook SDK's Graph request (com.facebook): Facebook's Graph API can't be
// reached, so a request is answered from the token alone: "/me" gives the token's user id (no other
// field is known here), an expired token or another path an error. The answer comes on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public void executeAsync() {
        GraphResponse response;
        if (accessToken == null || accessToken.isExpired()) {
            response = new GraphResponse(null, "Error validating access token");
        } else if ("/me".equals(graphPath)) {
            try {
                response = new GraphResponse(new JSONObject().put("id", accessToken.getUserId()), null);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        } else {
            response = new GraphResponse(null, "Unknown path components: " + graphPath);
        }
        if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
