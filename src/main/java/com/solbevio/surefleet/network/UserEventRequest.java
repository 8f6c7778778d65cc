/*
 * Carries the upload of a single user event. Its success and error listeners decide whether the
 * stored event row is deleted or kept for another try.
 */
package com.solbevio.surefleet.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solbevio.surefleet.RequestHeaders;

import java.util.Map;

import org.json.JSONObject;

/**
 * POST of one user event as JSON, using the shared RequestHeaders.
 */
public class UserEventRequest extends JsonObjectRequest {

    public UserEventRequest(JSONObject json, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        // The caller's JSONObject is the body; a null json would send none.
        super(Request.Method.POST, "https://fleet-api.example/api/user_events", json, successListener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        return RequestHeaders.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        // Bare type, replacing the inherited one with its charset parameter.
        return "application/json";
    }

    @Override
    public Request.Priority getPriority() {
        // Volley handles IMMEDIATE requests before lower-priority ones in the queue.
        return Request.Priority.IMMEDIATE;
    }
}
