package net.ixletro.android.tasker;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Humidity sensor listener (monitor 21): stores the relative humidity in percent, rounded, as the humidity state
 * (slot 38, state 185), and unrounded in %HUMIDITY while that is used.
 */
class HumidityListener implements SensorEventListener {

	private final MonitorService service;

	HumidityListener(MonitorService service) {
		this.service = service;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (MonitorService.isValidSensorEvent(service, event, "humidity", 1)) {
			MonitorService.onIntStateChanged(service, 38, Math.round(event.values[0]), true);
			if (TaskerVariables.isFlagged(43))
				TaskerVariables.storeVarByIndex(service, 43, String.valueOf(event.values[0]));
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
