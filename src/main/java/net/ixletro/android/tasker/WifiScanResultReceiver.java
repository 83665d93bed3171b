/*
 * Folds each scan result broadcast into MonitorService's shared static maps, keyed by BSSID, then
 * records the result time on the service and sets state flag 170. The receiver holds its
 * MonitorService and works on its WifiManager and counters directly.
 */
package net.ixletro.android.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.SystemClock;

import java.util.List;

/**
 * Receives wifi scan results while the wifi monitor runs: each access point is kept by BSSID
 * with the time it was last seen (in wall-clock ms), the time of the result is noted for the
 * adaptive scan timeout, and the wifi-near state (170) is rechecked.
 */
class WifiScanResultReceiver extends BroadcastReceiver {

	private final MonitorService service;

	WifiScanResultReceiver(MonitorService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// With no WifiManager nothing is recorded, not even the result time.
		if (service.wifiManager == null)
			return;
		long now = System.currentTimeMillis();
		// Offset from boot time to wall time, used to turn each result's boot-relative timestamp
		// into wall-clock ms. Example: now 1,000,000 ms with 200,000 ms since boot gives 800,000,
		// so a timestamp of 150,000,000 µs maps to 950,000 ms.
		long bootToWall = now - SystemClock.elapsedRealtime();
		List results = service.wifiManager.getScanResults();
		if (results != null) {
			for (Object o : results) {
				ScanResult sr = (ScanResult) o;
				// Keyed by BSSID, so a newer result for the same access point replaces the older
				// one.
				MonitorService.wifiScanResults.put(sr.BSSID, sr);
				// ScanResult.timestamp is microseconds since boot
				MonitorService.decayingTimers.put(sr.BSSID, sr.timestamp > 0 ? bootToWall + sr.timestamp / 1000L : now);
			}
			// once results exist, wifi being on no longer counts as a match
			service.wifiScanCount++;
		}
		// Noted even when getScanResults returned null, so the time moves on with every broadcast.
		service.lastWifiResultTime = now;
		service.setStateFlag(170, true);
	}
}
