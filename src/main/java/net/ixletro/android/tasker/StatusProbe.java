/*
 * Follows the torch state through one CameraManager callback, registered lazily under the class
 * lock. The callback writes a volatile flag that read returns without further work.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.hardware.camera2.CameraManager;

/**
 * The torch (camera flash) state. The first read starts following the camera manager's torch
 * callbacks; until the first callback arrives the torch counts as off.
 */
final class StatusProbe {

	private static volatile boolean torchOn = false;
	private static boolean following = false;

	private StatusProbe() {
	}

	static synchronized boolean read(Context context) {
		if (!following) {
			CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
			if (cm != null) {
				// A null handler delivers the callbacks on the calling thread's looper.
				cm.registerTorchCallback(new CameraManager.TorchCallback() {
					@Override
					public void onTorchModeChanged(String cameraId, boolean enabled) {
						torchOn = enabled;
					}
				}, null);
				// Set only after registering, so a missing camera service is tried again on the
				// next read.
				following = true;
			}
		}
		return torchOn;
	}
}
