package com.android.b.a;

import com.android.b.p;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A request for retrieving a {@link JSONArray} response body at a given URL.
 */
public class k extends m<JSONArray> {
    /**
     * A null array sends no request body; otherwise the array's JSON text becomes the body.
     */
    public k(int method, String url, JSONArray jsonRequest,
            p.b<JSONArray> listener, p.a_2 errorListener) {
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener,
                errorListener);
    }

    /**
     * An unsupported charset name and malformed JSON both become an error result wrapping the
     * cause, so this method never throws.
     */
    @Override
    protected p<JSONArray> a(com.android.b.k response) {
        try {
            String jsonString =
                    new String(response.b, g.a(response.c, "utf-8"));
            return p.a(new JSONArray(jsonString),
                    g.a(response));
        } catch (UnsupportedEncodingException e) {
            return p.a(new com.android.b.m(e));
        } catch (JSONException je) {
            return p.a(new com.android.b.m(je));
        }
    }
}
