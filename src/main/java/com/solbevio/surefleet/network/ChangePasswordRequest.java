/*
 * Sends a change of password for the stored user as a JSON POST, returning a JSONObject reply to
 * the success listener.
 */
package com.solbevio.surefleet.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solbevio.surefleet.App;
import com.solbevio.surefleet.RequestHeaders;

import java.util.Map;

import org.json.JSONObject;

/**
 * POST to users/<id>/password with the shared RequestHeaders.
 */
public class ChangePasswordRequest extends JsonObjectRequest {

    public ChangePasswordRequest(JSONObject json, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        // The user id is read once, when the request is constructed. A null id becomes the text
        // "null" in the path, because String.format prints null that way.
        super(Request.Method.POST, "https://fleet-api.example/api/" + String.format("users/%s/password", App.getInstance().getStoredUserId()), json, successListener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        return RequestHeaders.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        // Bare content type without the charset the superclass would add.
        return "application/json";
    }

    @Override
    public Request.Priority getPriority() {
        // Volley takes IMMEDIATE requests ahead of lower-priority ones in the queue.
        return Request.Priority.IMMEDIATE;
    }
}
