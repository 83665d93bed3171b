/*
 * Handles light sensor readings for MonitorService. Each valid reading may widen the stored
 * minimum and maximum, and its timestamp is recorded. Its rounded value is then reported as an
 * integer state.
 */
package net.ixletro.android.tasker;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Light sensor listener (monitor 13): widens the remembered light range (prefs lmi and lma) and
 * stores the level in lux as the light state (slot 24, state 103), and in %LIGHT while that is used.
 */
class LightListener implements SensorEventListener {

	private final MonitorService service;

	LightListener(MonitorService service) {
		this.service = service;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (!MonitorService.isValidSensorEvent(service, event, "light", 1))
			return;
		float value = event.values[0];
		// The range bounds are static fields of MonitorService. Each new extreme is saved to its
		// preference at once, and on the first reading both bounds can change.
		if (value < MonitorService.lightRangeMin) {
			MonitorService.lightRangeMin = value;
			MonitorService.saveFloatPref(service, "lmi", value);
		}
		if (value > MonitorService.lightRangeMax) {
			MonitorService.lightRangeMax = value;
			MonitorService.saveFloatPref(service, "lma", value);
		}
		service.lastLightSample = event.timestamp;
		if (TaskerVariables.isFlagged(48))
			TaskerVariables.storeVarByIndex(service, 48, String.valueOf(value));
		// The value is rounded to whole lux; for example, 12.6 becomes 13 and 12.4 becomes 12.
		MonitorService.onIntStateChanged(service, 24, Math.round(value), true);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
