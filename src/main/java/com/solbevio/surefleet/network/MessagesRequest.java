/*
 * Loads the message list from the server in one GET, passing the parsed JSONArray to the success
 * listener.
 */
package com.solbevio.surefleet.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.solbevio.surefleet.RequestHeaders;

import java.util.Map;

import org.json.JSONArray;

/**
 * GET of the messages endpoint. The response is parsed as a JSON array, not an
 * object.
 */
public class MessagesRequest extends JsonArrayRequest {

    public MessagesRequest(Response.Listener<JSONArray> successListener, Response.ErrorListener errorListener) {
        // The body is null, so nothing is written for this GET; the content type override below
        // only matters when a body exists.
        super(Request.Method.GET, "https://fleet-api.example/api/messages", null, successListener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        return RequestHeaders.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        // Kept to match the other requests, though with no body it is not sent.
        return "application/json";
    }

    @Override
    public Request.Priority getPriority() {
        // IMMEDIATE moves this ahead of lower-priority requests in the Volley queue.
        return Request.Priority.IMMEDIATE;
    }
}
