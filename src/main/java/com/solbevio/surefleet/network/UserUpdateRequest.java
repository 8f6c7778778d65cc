/*
 * Sends changed account details for the given user as a JSON PUT. Its own headers carry only an
 * Authorization token from preferences, and the content type stays as inherited from
 * JsonObjectRequest.
 */
package com.solbevio.surefleet.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solbevio.surefleet.App;
import com.solbevio.surefleet.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * PUT of a JSON body to the given user's resource.
 */
public class UserUpdateRequest extends JsonObjectRequest {

    public UserUpdateRequest(String userId, JSONObject json, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        // The id is appended to the path as given, so a null id yields the segment "null"; the
        // JSON body is the caller's object.
        super(Request.Method.PUT, "https://fleet-api.example/api/users/" + userId, json, successListener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        App application = App.getInstance();

        // If no token is stored, the empty default produces "Token token=" with nothing after it.
        String accessToken = application.preferences.getString(application.getString(R.string.access_token), "");

        headers.put("Authorization", "Token token=" + accessToken);
        return headers;
    }

    @Override
    public Request.Priority getPriority() {
        // IMMEDIATE lets Volley serve this before lower-priority queued requests.
        return Request.Priority.IMMEDIATE;
    }
}
