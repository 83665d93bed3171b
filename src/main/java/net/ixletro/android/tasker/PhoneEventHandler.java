/*
 * Handles messages from PhoneStateListenerCommon on the handler's thread and updates
 * MonitorService's static cell fields. Signal and service-state reports are compared with the
 * stored value first. A repeated identical report therefore changes no state and notifies no
 * variable.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Receives the phone listener's changes on the service thread: the cell location is recorded
 * (and the cells-near states matched against it),
 * the signal level goes into the signal state (slot 22) and, with the service state, into the
 * values the cell variables read (MonitorService.getCellSignal/getCellServiceState).
 */
class PhoneEventHandler extends Handler {

	private final MonitorService service;

	PhoneEventHandler(MonitorService service) {
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case PhoneStateListenerCommon.MSG_CELL_LOCATION:
				// a known cell rechecks the cells-near states
				if (service.recordCellLocation(msg.obj))
					service.matchStates(7, null, true);
				break;
			case PhoneStateListenerCommon.MSG_SIGNAL:
				// The level is 0-4 from the listener, or -1 when no strength was reported.
				if (MonitorService.cellSignalLevel != msg.arg1) {
					MonitorService.cellSignalLevel = msg.arg1;
					MonitorService.onIntStateChanged(service, 22, msg.arg1, true);
					// Variables 18 and 19 get a set notification only while flagged.
					if (TaskerVariables.isFlagged(18))
						TaskerVariables.notifyVarSet(service, 18);
				}
				break;
			case PhoneStateListenerCommon.MSG_SERVICE_STATE:
				if (MonitorService.cellServiceState != msg.arg1) {
					MonitorService.cellServiceState = msg.arg1;
					if (TaskerVariables.isFlagged(19))
						TaskerVariables.notifyVarSet(service, 19);
				}
				break;
			default:
				break;
		}
	}
}
