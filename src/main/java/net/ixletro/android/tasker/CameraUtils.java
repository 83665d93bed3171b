/*
 * Static checks for camera and torch features. One reads the package manager's flash feature flag;
 * the other counts the cameras the old Camera API reports.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

/**
 * Camera capability checks.
 */
public final class CameraUtils {

    private CameraUtils() {}

    /** A camera flash the torch can use, as the PackageManager reports it. */
    public static boolean hasTorch(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public static boolean hasCamera() {
        return Camera.getNumberOfCameras() > 0;
    }
}
