package com.android.b.a;

import com.android.b.p;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request for retrieving a {@link JSONObject} response body at a given URL, allowing for an
 * optional {@link JSONObject} to be passed in as part of the request body.
 */
public class l extends m<JSONObject> {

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
    public l(int method, String url, JSONObject jsonRequest,
            p.b<JSONObject> listener, p.a_2 errorListener) {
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
    protected p<JSONObject> a(com.android.b.k response) {
        try {
            String jsonString =
                new String(response.b, g.a(response.c, "utf-8"));
            try {
                return p.a(new JSONObject(jsonString),
                        g.a(response));
            }
            catch (JSONException je) {
                return p.a(new com.android.b.m(je));
            }
        } catch (UnsupportedEncodingException e) {
            return p.a(new com.android.b.m(e));
        }
    }
}
