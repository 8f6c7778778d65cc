/*
 * Turns a JSON array into a request body and a response body back into a JSONArray, on top of
 * JsonRequest. The constructor serialises the outgoing array. parseNetworkResponse decodes the raw
 * bytes with the charset from the response headers before parsing, so the listener held by
 * JsonRequest only ever receives a parsed array.
 */
package com.android.b.a;

import com.android.volley.Response;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A request for retrieving a {@link JSONArray} response body at a given URL.
 */
public class JsonArrayRequest extends JsonRequest<JSONArray> {
    /**
     * A null array sends no request body; otherwise the array's JSON text becomes the body.
     */
    public JsonArrayRequest(int method, String url, JSONArray jsonRequest,
            Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener,
                errorListener);
    }

    /**
     * An unsupported charset name and malformed JSON both become an error result wrapping the
     * cause, so this method never throws.
     */
    @Override
    protected Response<JSONArray> parseNetworkResponse(com.android.volley.NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, with utf-8 used when the header
            // names none.
            String jsonString =
                    new String(response.data, com.android.volley.toolbox.HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // Success pairs the parsed array with a cache entry derived from the same response's
            // headers.
            return Response.success(new JSONArray(jsonString),
                    com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new com.android.volley.ParseError(e));
        } catch (JSONException je) {
            return Response.error(new com.android.volley.ParseError(je));
        }
    }
}
