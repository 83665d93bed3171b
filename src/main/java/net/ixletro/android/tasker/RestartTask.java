/*
 * Dispatches the service's timer messages by their what. Depending on the timer, it polls apps,
 * restarts a monitor, or ends a scan or location update on timeout. Other timers release the
 * user-absent wakelock or continue the event queue.
 */
package net.ixletro.android.tasker;

import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;

/**
 * The service's timer handler. Each timer is an empty message whose what is the timer index
 * (see MonitorService.pluginTypeLabels); when one comes due the matching step runs.
 */
class RestartTask extends Handler {

	private final MonitorService service;

	RestartTask(MonitorService service) {
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 0: // APP: poll the running apps, then again after the app period
				// Timer 0 is re-armed right after each poll, so polling repeats while this timer
				// keeps firing.
				service.checkRunningApps();
				service.startTimer(0);
				break;
			case 1: // LOC-GPS
				service.restartMonitor(1);
				break;
			case 2: // LOC-NET
				service.restartMonitor(2);
				break;
			case 3: // WIFI-CHECK
				service.restartMonitor(3);
				break;
			case 4: // USER-ABSENT-WAKE
			// Both user-absent timers release the wakelock the same way.
			case 8: // USER-ABSENT-WAKE-FINAL
				service.setUserAbsentWakelock(false);
				break;
			case 5: // WIFI-ENABLE: wifi had time to come on, now scan
				service.startWifiScan();
				break;
			case 6: // GPS-TIMEOUT
				service.stopLocationUpdates(LocationManager.GPS_PROVIDER);
				break;
			case 7: // WIFI-TIMEOUT
				MonitorService.adjustWifiTimeout(service);
				service.stopWifiScan(true);
				break;
			case 9: // LOC-CELL
				service.stopCellCheck();
				break;
			case 10: // PQ: carry on with the event queue
				service.processInbox(-1);
				break;
			case 11: // BT
				// The monitor number passed for BT is 20, not the timer index 11 as with the other
				// restarts.
				service.restartMonitor(20);
				break;
			case 12: // BT-ENABLE: BT had time to come on, now scan
				service.startBtScanNow();
				break;
			case 13: // BT-TIMEOUT
				MonitorService.handleBtScanEnd(service);
				break;
			default:
				// A timer index with no case is only logged.
				Logger.warn("M", "unknown timer " + msg.what);
				break;
		}
	}
}
