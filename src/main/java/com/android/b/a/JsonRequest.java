/*
 * Base for requests whose body is a JSON string and whose result reaches a single listener.
 * Subclasses provide parseNetworkResponse. This class supplies the content type, encodes the
 * stored string as UTF-8 on each getBody() call, and hands the parsed value to the listener. The
 * listener field is read under mLock when a response is delivered, so delivery sees a consistent
 * reference.
 */
package com.android.b.a;

import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;

/**
 * A request that sends an optional JSON string body and delivers the parsed response to a
 * listener.
 */
public abstract class JsonRequest<T> extends com.android.volley.Request<T> {
    /**
     * Advertises UTF-8, the same charset getBody() uses to encode the body.
     */
    private static final String PROTOCOL_CONTENT_TYPE =
            String.format("application/json; charset=%s", "utf-8");
    // Guards access to the listener.
    private final Object mLock = new Object();
    /**
     * Not final; it is set once in the constructor, and a null listener makes delivery a no-op.
     */
    private Response.Listener<T> mListener;
    /**
     * Kept as text and encoded on each getBody() call; null means no body.
     */
    private final String mRequestBody;

    @Override
    protected abstract Response<T> parseNetworkResponse(com.android.volley.NetworkResponse response);

    public JsonRequest(int method, String url, String requestBody,
            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mRequestBody = requestBody;
    }

    /**
     * The deprecated names delegate, so both report the same content type and body.
     */
    @Override
    @Deprecated
    public String getPostBodyContentType() {
        return getBodyContentType();
    }

    @Override
    @Deprecated
    public byte[] getPostBody() {
        return getBody();
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    /**
     * Null when there is no body, or when UTF-8 encoding fails; that failure is logged rather than
     * thrown.
     */
    @Override
    public byte[] getBody() {
        try {
            // For example, a body of "{}" becomes the two bytes of its characters, while a null
            // body returns null without any encoding attempt.
            return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                    mRequestBody, "utf-8");
            return null;
        }
    }

    /**
     * The listener is read under the lock but called outside it, so a slow callback does not hold
     * the lock. A null listener drops the response.
     */
    @Override
    protected void deliverResponse(T response) {
        Response.Listener<T> listener;
        synchronized (mLock) {
            listener = mListener;
        }
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
