/*
 * Receives temperature sensor readings for MonitorService. Once an event passes the service's
 * check, the reading goes to the monitor's integer state and, while flagged, to a variable.
 */
package net.ixletro.android.tasker;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Temperature sensor listener (monitor 19): stores the ambient temperature in degrees Celsius, rounded, as the temperature state
 * (slot 35, state 180), and unrounded in %TEMP while that is used.
 */
class TemperatureListener implements SensorEventListener {

	private final MonitorService service;

	TemperatureListener(MonitorService service) {
		this.service = service;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events that MonitorService.isValidSensorEvent rejects are ignored. Math.round gives the
		// nearest whole degree, so 21.6 becomes 22, while the variable gets the full float string
		// "21.6".
		if (MonitorService.isValidSensorEvent(service, event, "temperature", 1)) {
			MonitorService.onIntStateChanged(service, 35, Math.round(event.values[0]), true);
			// The string is built and stored only while isFlagged reports index 83, so readings
			// cost no variable write otherwise.
			if (TaskerVariables.isFlagged(83))
				TaskerVariables.storeVarByIndex(service, 83, String.valueOf(event.values[0]));
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
