/*
 * General JSON request whose URL and HTTP method come from the caller, with the shared
 * RequestHeaders, a bare application/json content type and IMMEDIATE priority.
 */
package com.solbevio.surefleet.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solbevio.surefleet.RequestHeaders;

import java.util.Map;

import org.json.JSONObject;

public class JsonRequest extends JsonObjectRequest {

    /**
     * Takes url before method, the reverse of the JsonObjectRequest constructor it calls, so
     * callers must pass them in this order.
     */
    public JsonRequest(String url, int method, JSONObject json, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        super(method, url, json, successListener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        return RequestHeaders.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }
}
