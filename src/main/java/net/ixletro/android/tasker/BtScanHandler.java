/*
 * Forwards the device in each LE scan message to MonitorService.onBtScanResult with the tag "LE
 * scan".
 */
package net.ixletro.android.tasker;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

/**
 * Receives the devices a Bluetooth LE scan finds (message obj: the BluetoothDevice) and hands
 * them to the service as BT scan results.
 */
class BtScanHandler extends Handler {

	private final MonitorService service;

	BtScanHandler(MonitorService service) {
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		// Messages whose obj isn't a BluetoothDevice are ignored, and what is never read.
		if (msg.obj instanceof BluetoothDevice)
			MonitorService.onBtScanResult(service, (BluetoothDevice) msg.obj, "LE scan");
	}
}
