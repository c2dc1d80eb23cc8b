/*
 * Stand-in for a Facebook Graph request (Graph server, not rebuilt), answered on the main looper
 * and logged under the tag Facebook. For the signed-in user /me gives the requested fields (by
 * default id and name) that the token has and a DELETE succeeds empty; without a token, or for
 * another path, it is an error response with no object.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "/me", null, HttpMethod.GET,
                response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        Log.d("Facebook", "GraphRequest " + httpMethod + " " + graphPath + " " + parameters);
        final GraphResponse response = execute();
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
    }

    private GraphResponse execute() {
        if (accessToken == null) {
            return new GraphResponse(null, "no user is signed in");
        }
        if (httpMethod == HttpMethod.DELETE) {
            return new GraphResponse(new JSONObject(), null);
        }
        if (!graphPath.equals("/me")) {
            return new GraphResponse(null, graphPath + " is not served here");
        }
        try {
            JSONObject me = new JSONObject();
            String fields = parameters == null ? "id,name" : parameters.getString("fields", "id,name");
            for (String field : fields.split(",")) {
                String name = field.trim();
                me.putOpt(name, accessToken.fields.get(name));
            }
            return new GraphResponse(me, null);
        } catch (JSONException e) {
            return new GraphResponse(null, e.getMessage());
        }
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
