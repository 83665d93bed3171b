package net.ixletro.android.tasker;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The gesture detector of one profile's gesture event (3000). While active it listens to the
 * accelerometer; a movement that leaves the match radius (in m/s^2 beyond gravity) and settles
 * again within the maximum duration (in ns) is reported as a gesture (GESTRUM) for the profile.
 * {@link #failed} is set when the device has no accelerometer to listen to.
 */
class AccelerometerMonitor implements SensorEventListener {

	static final String ACTION = "net.ixletro.android.tasker.GESTRUM";
	private static final float GRAVITY = 9.80665F;

	boolean failed = false;

	private final MonitorService service;
	private final int profileId;
	private final float matchRadius;
	private final long maxDurationNs;
	private final String gestureName;
	private final String gestureData;
	private boolean active = false;
	private long moveStartNs = -1L;

	AccelerometerMonitor(MonitorService service, int profileId, float matchRadius, long maxDurationNs,
			String gestureName, String gestureData) {
		this.service = service;
		this.profileId = profileId;
		this.matchRadius = matchRadius;
		this.maxDurationNs = maxDurationNs;
		this.gestureName = gestureName;
		this.gestureData = gestureData;
		if (service.sensorManager == null || service.accelSensor == null) {
			Logger.warn("M", "gesture " + gestureName + ": no accelerometer");
			failed = true;
		}
	}

	void setActive(boolean active) {
		if (failed || active == this.active)
			return;
		this.active = active;
		moveStartNs = -1L;
		if (active)
			service.sensorManager.registerListener(this, service.accelSensor, SensorManager.SENSOR_DELAY_GAME);
		else
			service.sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (!MonitorService.isValidSensorEvent(service, event, "gesture", 3))
			return;
		float x = event.values[0], y = event.values[1], z = event.values[2];
		boolean moving = Math.abs((float) Math.sqrt(x * x + y * y + z * z) - GRAVITY) > matchRadius;
		if (moving) {
			if (moveStartNs == -1L)
				moveStartNs = event.timestamp;
		} else if (moveStartNs != -1L) {
			if (event.timestamp - moveStartNs <= maxDurationNs)
				MonitorService.queueActionEvent(service, ACTION, profileId);
			moveStartNs = -1L;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
