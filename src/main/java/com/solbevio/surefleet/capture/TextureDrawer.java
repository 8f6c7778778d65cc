/*
 * Draws a SurfaceSource's texture as a rectangle filling the viewport. The vertex and
 * texture-coordinate buffers are built once and shared by all instances, and createTexture and
 * draw both forward to the source.
 */
package com.solbevio.surefleet.capture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** Draws a source's texture over the whole viewport. */
public class TextureDrawer {
    /**
     * Clip-space corners in triangle-strip order, so four vertices form two triangles covering the
     * viewport.
     */
    private static final float[] FULL_RECTANGLE_COORDS = {
            -1.0f, -1.0f,   // bottom left
            1.0f, -1.0f,    // bottom right
            -1.0f, 1.0f,    // top left
            1.0f, 1.0f      // top right
    };
    /**
     * Each texture coordinate pairs with the vertex at the same index, mapping the full 0..1
     * texture onto the rectangle before texMatrix is applied.
     */
    private static final float[] FULL_RECTANGLE_TEX_COORDS = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f
    };
    private static final FloatBuffer VERTEX_BUFFER = createFloatBuffer(FULL_RECTANGLE_COORDS);
    private static final FloatBuffer TEX_BUFFER = createFloatBuffer(FULL_RECTANGLE_TEX_COORDS);

    private SurfaceSource source;

    public TextureDrawer(SurfaceSource source) {
        this.source = source;
    }

    /** Drops the source; doEglCleanup also deletes its program (needs the EGL context current). */
    public void release(boolean doEglCleanup) {
        if (source != null) {
            if (doEglCleanup) {
                source.release();
            }
            source = null;
        }
    }

    /** A new external texture for the camera's SurfaceTexture. */
    public int createTexture() {
        return source.createTextureObject();
    }

    public void draw(int textureId, float[] texMatrix) {
        // Eight floats at two per vertex give a vertex count of 4.
        source.draw(VERTEX_BUFFER, TEX_BUFFER, FULL_RECTANGLE_COORDS.length / 2, textureId, texMatrix);
    }

    private static FloatBuffer createFloatBuffer(float[] coords) {
        // GL reads these from native memory, so the buffer is direct and in native byte order;
        // position 0 rewinds it after filling.
        FloatBuffer fb = ByteBuffer.allocateDirect(coords.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(coords);
        fb.position(0);
        return fb;
    }
}
