/*
 * Static checks for camera and fine-location permission, plus a request for camera permission
 * whose answer arrives in the activity's permission callback with CAMERA_REQUEST_CODE.
 */
package com.solbevio.surefleet.capture;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/** Camera and location permission checks for the capture screen. */
public class PermissionHelper {
    /** The request code VideoActivity answers as CAMERA_REQUEST_CODE. */
    private static final int CAMERA_REQUEST_CODE = 9222;

    public static boolean isCameraPermissionGranted(Activity activity) {
        // True only when the permission is granted now; a denied permission and one never asked
        // for both return false.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationPermissionGranted(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCameraPermission(Activity activity) {
        // Only the camera is requested here; location is checked but never requested in this
        // class.
        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
    }
}
