/*
 * Binds one EglCore to one Surface as an EGLSurface and forwards makeCurrent, swapBuffers and
 * presentation time to the core for it. A frame is drawn after makeCurrent, stamped with
 * setPresentationTime and passed on by swapBuffers; release frees the EGL surface and, only when
 * built with releaseSurface true, the Surface as well.
 */
package com.solbevio.surefleet.capture;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

/** An EGL window surface over a Surface (the preview's or the encoder's input). */
public class WindowSurface {
    private static final String TAG = "WindowSurface";

    private final EglCore eglCore;
    private EGLSurface eglSurface;
    private Surface surface;
    private final boolean releaseSurface;

    /** releaseSurface: whether release() also releases the Surface. */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.eglSurface = eglCore.createWindowSurface(surface);
        this.surface = surface;
        this.releaseSurface = releaseSurface;
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    /** Shows the drawn frame (or hands it to the encoder); false when EGL refuses. */
    public boolean swapBuffers() {
        boolean result = eglCore.swapBuffers(eglSurface);
        if (!result) {
            Log.d(TAG, "WARNING: swapBuffers() failed");
        }
        return result;
    }

    /** Timestamp for the next swapped frame, in nanoseconds. */
    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }

    public void release() {
        eglCore.releaseSurface(eglSurface);
        // The EGL handle is reset and surface is nulled, so a second release never releases the
        // Surface twice.
        eglSurface = EGL14.EGL_NO_SURFACE;
        if (surface != null && releaseSurface) {
            surface.release();
        }
        surface = null;
    }
}
