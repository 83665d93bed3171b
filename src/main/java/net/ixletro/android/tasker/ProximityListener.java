/*
 * Classifies each proximity reading as near or far against the range of values seen so far, and
 * passes the result to the service's ProximityHandler as a message.
 */
package net.ixletro.android.tasker;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Message;

/**
 * Proximity sensor listener (monitor 12). Widens the remembered value range (saved as prefs pmi
 * and pma) and reports "near" (any value below the largest seen) to the service's proximity
 * handler as message 0, arg1 1 for near, 0 for far. A newer reading replaces a pending one.
 */
class ProximityListener implements SensorEventListener {

	private final MonitorService service;

	ProximityListener(MonitorService service) {
		this.service = service;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (!MonitorService.isValidSensorEvent(service, event, "proximity", 1))
			return;
		float value = event.values[0];
		// The range bounds are static on the service and written to preferences only when a
		// reading widens them, so a steady sensor causes no preference writes.
		if (value < MonitorService.proxRangeMin) {
			MonitorService.proxRangeMin = value;
			MonitorService.saveFloatPref(service, "pmi", value);
		}
		if (value > MonitorService.proxRangeMax) {
			MonitorService.proxRangeMax = value;
			MonitorService.saveFloatPref(service, "pma", value);
		}
		// Example: once readings 0 and 5 have been seen, the max is 5, so 0 is near and 5 is far;
		// the largest reading is always far, so a sensor that only ever reports one value reports
		// far.
		boolean near = value < MonitorService.proxRangeMax;
		// Without a handler the reading only updates the range.
		if (service.proximityHandler != null) {
			service.proximityHandler.removeMessages(0);
			service.proximityHandler.sendMessage(Message.obtain(service.proximityHandler, 0, near ? 1 : 0, 0));
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
