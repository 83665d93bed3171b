/*
 * Runs, on the thread it was created on, the service's reaction to answered GATT probes.
 */
package net.ixletro.android.tasker;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

/**
 * Receives the outcome of GATT probes of paired devices: a device that answered (message obj:
 * the BluetoothDevice) counts as a BT scan result, so it is near.
 */
class GattCallbackHandler extends Handler {

	private final MonitorService service;

	GattCallbackHandler(MonitorService service) {
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		// Messages whose obj is not a BluetoothDevice are ignored; "GATT" labels the scan source.
		if (msg.obj instanceof BluetoothDevice)
			MonitorService.onBtScanResult(service, (BluetoothDevice) msg.obj, "GATT");
	}
}
