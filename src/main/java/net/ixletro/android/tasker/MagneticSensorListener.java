/*
 * Turns each valid three-value magnetic reading into the stored magnet state. Only while variable
 * 57 is flagged as in use does it also compute the field strength and store it in that variable.
 */
package net.ixletro.android.tasker;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Magnetic field listener (monitor 17): stores the x, y and z field strengths as the magnet
 * state (slot 31, state 106), and the field's strength in %MFIELD while that is used.
 */
class MagneticSensorListener implements SensorEventListener {

	private final MonitorService service;

	MagneticSensorListener(MonitorService service) {
		this.service = service;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (MonitorService.isValidSensorEvent(service, event, "magnet", 3)) {
			MonitorService.onSensorValues(service, 31, new float[] { event.values[0], event.values[1], event.values[2] }, true);
			// The strength is the vector length: readings of 30, 40 and 0 give sqrt(900 + 1600 +
			// 0) = 50.0.
			if (TaskerVariables.isFlagged(57))
				TaskerVariables.storeVarByIndex(service, 57, String.valueOf((float) Math.sqrt(event.values[0] * event.values[0]
						+ event.values[1] * event.values[1] + event.values[2] * event.values[2])));
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
