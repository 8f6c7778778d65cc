/*
 * Static helpers that tune a Camera.Parameters object before it is applied: one picks the preview
 * size, the other the preview frame-rate range. Both prefer an exact fit, fall back to the nearest
 * supported choice, and log a warning when the requested value is not available.
 */
package com.solbevio.surefleet.capture;

import android.hardware.Camera;
import android.util.Log;

import java.util.List;

/** Picks the camera's preview size and frame rate. */
public class CameraHelper {
    private static final String TAG = "CameraHelper";

    /** Sets the supported preview size that matches, or is closest to, width x height. */
    public static void setPreviewSize(Camera.Parameters params, int width, int height) {
        Camera.Size best = null;
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // An exact match wins at once and skips the warning below.
                if (size.width == width && size.height == height) {
                    params.setPreviewSize(width, height);
                    return;
                }
                // Otherwise the size with the smallest width-plus-height difference is kept; for
                // 1280x720, 1280x960 scores 240 and 1920x1080 scores 1000.
                if (best == null || distance(size, width, height) < distance(best, width, height)) {
                    best = size;
                }
            }
        }
        Log.w(TAG, "Unable to set preview size to " + width + "x" + height);
        if (best == null) {
            // With no supported list at all, the camera's preferred video size is used; that may
            // itself be null, hence the check below.
            best = params.getPreferredPreviewSizeForVideo();
        }
        if (best != null) {
            params.setPreviewSize(best.width, best.height);
        }
    }

    /**
     * Sets a supported fps range containing desiredThousandFps (the narrowest one) and returns
     * the chosen rate x1000; without one, keeps the current range and returns its top rate.
     */
    public static int chooseFps(Camera.Parameters params, int desiredThousandFps) {
        int[] best = null;
        List<int[]> ranges = params.getSupportedPreviewFpsRange();
        if (ranges != null) {
            for (int[] range : ranges) {
                int min = range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
                int max = range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
                if (min <= desiredThousandFps && desiredThousandFps <= max
                        && (best == null || max - min < best[1] - best[0])) {
                    best = new int[] {min, max};
                }
            }
        }
        if (best != null) {
            params.setPreviewFpsRange(best[0], best[1]);
            return desiredThousandFps;
        }
        int[] current = new int[2];
        params.getPreviewFpsRange(current);
        Log.w(TAG, "No fps range holds " + desiredThousandFps + "; using " + current[0] + "-" + current[1]);
        // The returned top rate is still in thousandths; a current range of 15000-30000 returns
        // 30000.
        return current[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
    }

    private static int distance(Camera.Size size, int width, int height) {
        return Math.abs(size.width - width) + Math.abs(size.height - height);
    }
}
