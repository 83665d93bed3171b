/*
 * Turns the system Bluetooth broadcasts into MonitorService calls. Found and ACL-connected devices
 * become BT scan results tagged with their source, and the end of discovery ends the service's
 * scan. The start of discovery is only logged, and other actions are ignored.
 */
package net.ixletro.android.tasker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Bluetooth scan broadcasts while the BT monitor runs: a found or newly connected
 * device is a scan result, and the end of discovery ends the scan.
 */
class BluetoothReceiver extends BroadcastReceiver {

	private final MonitorService service;

	BluetoothReceiver(MonitorService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (BluetoothDevice.ACTION_FOUND.equals(action) || BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// A broadcast without a device extra is dropped; the source tag is "discovery" for
			// ACTION_FOUND and "connect" for ACL connects.
			if (device != null)
				MonitorService.onBtScanResult(service, device, action.equals(BluetoothDevice.ACTION_FOUND) ? "discovery" : "connect");
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			MonitorService.handleBtScanEnd(service);
		} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
			Logger.debug("M", "BT discovery started");
		}
	}
}
