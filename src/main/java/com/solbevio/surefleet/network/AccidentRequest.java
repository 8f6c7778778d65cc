/*
 * Builds the Volley request that posts an accident as JSON. The reply is parsed into a JSONObject
 * for the success listener, and failures go to the error listener.
 */
package com.solbevio.surefleet.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solbevio.surefleet.RequestHeaders;

import java.util.Map;

import org.json.JSONObject;

/**
 * POST of a JSON accident body to the accidents endpoint, using the shared
 * RequestHeaders.
 */
public class AccidentRequest extends JsonObjectRequest {

    public AccidentRequest(JSONObject json, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        // The caller's JSONObject becomes the request body; a null json sends no body.
        super(Request.Method.POST, "https://fleet-api.example/api/accidents", json, successListener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        return RequestHeaders.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        // Replaces the inherited content type, which carries a charset parameter, with the bare
        // type.
        return "application/json";
    }

    @Override
    public Request.Priority getPriority() {
        // Volley takes IMMEDIATE requests ahead of lower-priority ones waiting in the same queue.
        return Request.Priority.IMMEDIATE;
    }
}
