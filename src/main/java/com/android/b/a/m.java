package com.android.b.a;

import com.android.b.p;
import com.android.b.v;

import java.io.UnsupportedEncodingException;

/**
 * A request that sends an optional JSON string body and delivers the parsed response to a
 * listener.
 */
public abstract class m<T> extends com.android.b.n<T> {
    /**
     * Advertises UTF-8, the same charset o() uses to encode the body.
     */
    private static final String a =
            String.format("application/json; charset=%s", "utf-8");
    // Guards access to the listener.
    private final Object b = new Object();
    private p.b<T> c;
    private final String d;

    @Override
    protected abstract p<T> a(com.android.b.k response);

    public m(int method, String url, String requestBody,
            p.b<T> listener, p.a_2 errorListener) {
        super(method, url, errorListener);
        c = listener;
        d = requestBody;
    }

    /**
     * The deprecated names delegate, so both report the same content type and body.
     */
    @Override
    @Deprecated
    public String j() {
        return n();
    }

    @Override
    @Deprecated
    public byte[] k() {
        return o();
    }

    @Override
    public String n() {
        return a;
    }

    /**
     * Null when there is no body, or when UTF-8 encoding fails; that failure is logged rather than
     * thrown.
     */
    @Override
    public byte[] o() {
        try {
            return d == null ? null : d.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            v.d("Unsupported Encoding while trying to get the bytes of %s using %s",
                    d, "utf-8");
            return null;
        }
    }

    /**
     * The listener is read under the lock but called outside it, so a slow callback does not hold
     * the lock. A null listener drops the response.
     */
    @Override
    protected void b(T response) {
        p.b<T> listener;
        synchronized (b) {
            listener = c;
        }
        if (listener != null) {
            listener.a(response);
        }
    }
}
