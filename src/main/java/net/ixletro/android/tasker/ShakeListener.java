/*
 * Shared by all shake monitors of the MonitorService. It reads the service's shakeMonitors map on
 * each sample, so monitors added or removed later are seen at once.
 */
package net.ixletro.android.tasker;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Accelerometer listener of the shake monitor (monitor 15): hands each sample to the profiles'
 * shake monitors.
 */
class ShakeListener implements SensorEventListener {

	private final MonitorService service;

	ShakeListener(MonitorService service) {
		this.service = service;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Samples that fail isValidSensorEvent, or that arrive while there is no map, are dropped.
		if (!MonitorService.isValidSensorEvent(service, event, "shake", 3) || service.shakeMonitors == null)
			return;
		// Every monitor gets every sample; inactive ones return at once.
		for (Object monitor : service.shakeMonitors.values())
			((ShakeMonitor) monitor).onAcceleration(event.values[0], event.values[1], event.values[2], event.timestamp);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
