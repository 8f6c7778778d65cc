/*
 * A byte output stream whose backing arrays are borrowed from and handed back to a ByteArrayPool.
 * The constructor borrows the first buffer, and each write calls expand first so that growth also
 * goes through the pool. close or finalize hands the current buffer back. The buf and count fields
 * inherited from ByteArrayOutputStream are the shared state, so expand must run before every
 * superclass write.
 */
package com.android.b.a;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A {@link ByteArrayOutputStream} that takes its buffers from a pool and returns them to it.
 */
public class PoolingByteArrayOutputStream extends ByteArrayOutputStream {
    /**
     * Source of every buffer this stream holds; each replaced buffer is returned to it.
     */
    private final com.android.volley.toolbox.ByteArrayPool mPool;

    /**
     * Creates a stream whose initial buffer holds at least {@code size} bytes, and never fewer
     * than 256.
     */
    public PoolingByteArrayOutputStream(com.android.volley.toolbox.ByteArrayPool pool, int size) {
        mPool = pool;
        // Applies a 256-byte floor, e.g. size 10 asks the pool for 256 bytes.
        buf = mPool.getBuf(Math.max(size, 256));
    }

    /**
     * Ensures there is enough space in the buffer for the given number of additional bytes.
     */
    private void expand(int len) {
        // Grows only when the pending write would overflow. For example, count 200 plus len 100 on
        // a 256-byte buffer asks for 600 bytes. The old bytes are copied before the old buffer
        // goes back through mPool.returnBuf.
        if (count + len <= buf.length) {
            return;
        }
        // Doubling the needed size means the next writes of similar size fit without another pool
        // round trip.
        byte[] newBuf = mPool.getBuf((count + len) * 2);
        // Only the first count bytes are valid, so only those are copied.
        System.arraycopy(buf, 0, newBuf, 0, count);
        mPool.returnBuf(buf);
        buf = newBuf;
    }

    /**
     * Returns the buffer to the pool and closes the stream.
     */
    @Override
    public void close() throws IOException {
        // buf is cleared after release, so this stream keeps no reference to a buffer the pool may
        // hand out again.
        mPool.returnBuf(buf);
        buf = null;
        super.close();
    }

    @Override
    public void finalize() {
        mPool.returnBuf(buf); // Return the buffer to the pool.
    }

    /**
     * Writes the specified byte to this {@code ByteArrayOutputStream}.
     *
     * @param oneByte the byte to be written.
     */
    @Override
    public synchronized void write(int oneByte) {
        // One byte of room is ensured before the superclass stores it at buf[count].
        expand(1);
        super.write(oneByte);
    }

    /**
     * Writes {@code len} bytes from the specified byte array starting at
     * offset {@code offset} to this {@code ByteArrayOutputStream}.
     *
     * @param buffer the buffer to be written.
     * @param offset the initial position in {@code buffer} to retrieve bytes.
     * @param len the number of bytes of {@code buffer} to write.
     */
    @Override
    public synchronized void write(byte[] buffer, int offset, int len) {
        // Capacity is ensured first, so the superclass write never grows buf by itself with an
        // array outside the pool.
        expand(len);
        super.write(buffer, offset, len);
    }
}
