/*
 * Turns accelerometer samples into the device face that points up, for the monitor service. Each
 * event is validated, then throttled against the service's lastAccelSample time, then classified
 * by MonitorService.orientationFromAccel. When a face is found, it is pushed as a code value
 * change to slot 19. The throttle state lives in the service, so this listener keeps only its
 * service reference.
 */
package net.ixletro.android.tasker;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Accelerometer listener of the orientation monitor (monitor 0): works out which face of the
 * device points up and stores it as the orientation state (slot 19, state 120). Samples closer
 * together than the service's orientation sample interval are dropped.
 */
class OrientationListener implements SensorEventListener {

	// Tilt tolerance; 1.7 gives a face threshold of 3.0 (see MonitorService.orientationFromAccel).
	private static final float TOLERANCE = 1.7F;

	private final MonitorService service;

	OrientationListener(MonitorService service) {
		this.service = service;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Passes the label and a count of 3, matching the three axes read below; an event the
		// service rejects is dropped.
		if (!MonitorService.isValidSensorEvent(service, event, "orientation", 3))
			return;
		// Android gives sensor timestamps in nanoseconds, so the interval is compared against a
		// nanosecond difference between events.
		if (event.timestamp - service.lastAccelSample < service.orientationSampleInterval)
			return;
		// Only kept samples move the reference time, so a steady stream still yields one reading
		// per interval.
		service.lastAccelSample = event.timestamp;
		int face = MonitorService.orientationFromAccel(service, event.values[0], event.values[1], event.values[2], TOLERANCE);
		// No face matched: keep the last orientation.
		if (face != -1)
			MonitorService.onCodeValueChanged(service, 19, face, true, true);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
