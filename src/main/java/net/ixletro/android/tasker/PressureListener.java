/*
 * Takes pressure readings for MonitorService and passes each valid one on as an integer state.
 * When the variable is flagged as in use, the reading is also stored as text.
 */
package net.ixletro.android.tasker;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Pressure sensor listener (monitor 16): stores the air pressure in hPa, rounded, as the pressure state
 * (slot 25, state 104), and unrounded in %PRESSURE while that is used.
 */
class PressureListener implements SensorEventListener {

	private final MonitorService service;

	PressureListener(MonitorService service) {
		this.service = service;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (MonitorService.isValidSensorEvent(service, event, "pressure", 1)) {
			// Math.round turns the float into an int, so 1013.6 hPa becomes 1014; the variable
			// below keeps the unrounded text.
			MonitorService.onIntStateChanged(service, 25, Math.round(event.values[0]), true);
			if (TaskerVariables.isFlagged(63))
				TaskerVariables.storeVarByIndex(service, 63, String.valueOf(event.values[0]));
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
