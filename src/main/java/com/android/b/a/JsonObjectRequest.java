/*
 * Sends an optional JSON object as the request body and parses the response body into a
 * JSONObject. The constructor hands the object's text to JsonRequest, which encodes it as UTF-8
 * and later delivers the parsed result to the listener. parseNetworkResponse decodes the bytes
 * first and then parses them, returning error results instead of throwing.
 */
package com.android.b.a;

import com.android.volley.Response;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request for retrieving a {@link JSONObject} response body at a given URL, allowing for an
 * optional {@link JSONObject} to be passed in as part of the request body.
 */
public class JsonObjectRequest extends JsonRequest<JSONObject> {

    /**
     * Creates a new request with the given method.
     *
     * @param method the request method to use
     * @param url URL to fetch the JSON at
     * @param jsonRequest A {@link JSONObject} to post with the request. Null is allowed and
     *   indicates no parameters will be posted along with request.
     * @param listener Listener to receive the JSON response
     * @param errorListener Error listener
     */
    public JsonObjectRequest(int method, String url, JSONObject jsonRequest,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Null jsonRequest means nothing is posted; otherwise the object's JSON text is sent as
        // the body.
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener,
                errorListener);
    }

    /**
     * Decoding failures and parse failures are both returned as error results carrying the
     * original exception, so neither checked exception escapes to the caller.
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(com.android.volley.NetworkResponse response) {
        try {
            // Decoding uses the Content-Type charset, falling back to utf-8 when the header has
            // none; an unknown charset name lands in the outer catch.
            String jsonString =
                new String(response.data, com.android.volley.toolbox.HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // Parsing sits in an inner try, so only JSON errors are caught here; for example, a
            // body of "[1,2]" is valid JSON but not an object, so it fails.
            try {
                return Response.success(new JSONObject(jsonString),
                        com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
            }
            catch (JSONException je) {
                return Response.error(new com.android.volley.ParseError(je));
            }
        } catch (UnsupportedEncodingException e) {
            return Response.error(new com.android.volley.ParseError(e));
        }
    }
}
