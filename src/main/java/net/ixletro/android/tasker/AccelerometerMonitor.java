/*
 * Matches live accelerometer readings against a recorded sequence of three-axis points and reports
 * a complete match as a queued action event for one profile. The constructor parses the pattern
 * into xs, ys and zs and clears xs when it can't be read, so an empty xs marks an unusable
 * pattern. setActive registers or unregisters this listener with the service's sensor manager.
 * onSensorChanged then advances next through the points, restarts when too much time passes, and
 * queues ACTION with the gesture's name and data once the last point is reached.
 */
package net.ixletro.android.tasker;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The gesture detector of one profile's gesture event (3000). While active it listens to the
 * accelerometer; readings that pass each point of the recorded gesture in turn (each axis within
 * the match radius, in m/s^2), all within the maximum duration (in ns), are reported as the
 * gesture (GESTRUM) for the profile, with its name and pattern. {@link #failed} is set when the
 * pattern can't be read, or when the device has no accelerometer to listen to.
 */
class AccelerometerMonitor implements SensorEventListener {

	static final String ACTION = "net.ixletro.android.tasker.GESTRUM";

	boolean failed = false;

	private final MonitorService service;
	private final int profileId;
	private final float matchRadius;
	private final long maxDurationNs;
	private final String gestureName;
	private final String gestureData;
	/**
	 * One axis each of the pattern's points, read together by index in near; only xs is checked
	 * for emptiness.
	 */
	private final List<Float> xs = new ArrayList<Float>(), ys = new ArrayList<Float>(), zs = new ArrayList<Float>();
	private boolean active = false;
	/**
	 * Index of the point the next reading must match; 0 means no match is in progress.
	 */
	private int next = 0;
	private long startNs;

	AccelerometerMonitor(MonitorService service, int profileId, float matchRadius, long maxDurationNs,
			String gestureName, String gestureData) {
		this.service = service;
		this.profileId = profileId;
		this.matchRadius = matchRadius;
		this.maxDurationNs = maxDurationNs;
		this.gestureName = gestureName;
		this.gestureData = gestureData;
		// A null or unreadable pattern leaves xs empty, which setActive later turns into failed.
		if (gestureData == null || !EventSpecs.parseGestureData(gestureData, xs, ys, zs))
			xs.clear();
	}

	/** The monitor finds the accelerometer after it made its gesture monitors, so it is looked for here. */
	void setActive(boolean active) {
		if (failed || active == this.active)
			return;
		if (xs.isEmpty() || service.sensorManager == null || service.accelSensor == null) {
			Logger.warn("M", "gesture " + gestureName + ": no pattern or no accelerometer");
			failed = true;
			return;
		}
		this.active = active;
		// Every activation or deactivation restarts matching from the first point.
		next = 0;
		if (active)
			service.sensorManager.registerListener(this, service.accelSensor, SensorManager.SENSOR_DELAY_GAME);
		else
			service.sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (!MonitorService.isValidSensorEvent(service, event, "gesture", 3))
			return;
		// A partial match older than maxDurationNs is dropped. For example, with 1000000000 ns a
		// reading 1200000000 ns after the first matched point restarts at point 0, and that same
		// reading may then match point 0 itself.
		if (next > 0 && event.timestamp - startNs > maxDurationNs)
			next = 0;
		if (!near(next, event.values))
			return;
		if (next == 0)
			startNs = event.timestamp;
		// After the last point the index wraps to 0, so the gesture can be detected again.
		if (++next == xs.size()) {
			next = 0;
			Bundle gesture = new Bundle();
			gesture.putString("name", gestureName);
			gesture.putString("data", gestureData);
			MonitorService.queueActionEvent(service, ACTION, profileId, gesture);
		}
	}

	private boolean near(int point, float[] v) {
		// Each axis is compared strictly on its own, so the match area is a box of half-width
		// matchRadius around the point, not a sphere.
		return Math.abs(v[0] - xs.get(point)) < matchRadius && Math.abs(v[1] - ys.get(point)) < matchRadius
				&& Math.abs(v[2] - zs.get(point)) < matchRadius;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
