/*
 * Telephony callback that forwards each change as a Message to a handler supplied later. Nothing
 * is sent before setHandler is called or after stop. send copies the handler field to a local
 * first, so a concurrent stop cannot null it between the check and the send. Each message is taken
 * from Message's pool, with arg2 always 0.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import java.util.List;

/**
 * The phone state listener the service registers with the telephony manager. It passes each
 * change to its handler: message 0 cell location (obj: a CellLocation, or the list of CellInfo
 * the platform reports instead), 1 signal level 0-4 (arg1), 2 service state (arg1).
 */
class PhoneStateListenerCommon extends PhoneStateListener {

	static final int MSG_CELL_LOCATION = 0;
	static final int MSG_SIGNAL = 1;
	static final int MSG_SERVICE_STATE = 2;

	private Handler handler = null;

	/**
	 * Each call returns a new listener that has no handler yet.
	 */
	static PhoneStateListenerCommon getInstance(Context context) {
		return new PhoneStateListenerCommon();
	}

	/**
	 * Whether the signal strength is to be read through the SignalStrength callback (API 7 on)
	 * rather than the old int callback. Every supported platform has it.
	 */
	static boolean wantAndHaveNewAPI(Context context) {
		return true;
	}

	void setHandler(Handler handler) {
		this.handler = handler;
	}

	/** Drops the handler, so no further change is passed on. */
	void stop() {
		handler = null;
	}

	private void send(int what, int arg, Object obj) {
		Handler h = handler;
		if (h != null)
			h.sendMessage(Message.obtain(h, what, arg, 0, obj));
	}

	@Override
	public void onCellLocationChanged(CellLocation location) {
		send(MSG_CELL_LOCATION, 0, location);
	}

	@Override
	public void onCellInfoChanged(List<CellInfo> info) {
		// Cell info lists go out under the same code as a cell location, so recordCellLocation
		// receives both types.
		send(MSG_CELL_LOCATION, 0, info);
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		// getLevel gives 0-4. A null report is sent as -1, which differs from every real level and
		// so still counts as a change.
		send(MSG_SIGNAL, signalStrength == null ? -1 : signalStrength.getLevel(), null);
	}

	@Override
	public void onServiceStateChanged(ServiceState serviceState) {
		// The ServiceState state code passes through unchanged; a null report becomes -1.
		send(MSG_SERVICE_STATE, serviceState == null ? -1 : serviceState.getState(), null);
	}
}
