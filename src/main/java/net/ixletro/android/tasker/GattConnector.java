/*
 * Opens GATT connections while taking and returning plain Objects, with a version check callers
 * make first.
 */
package net.ixletro.android.tasker;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Build;

/** Opens GATT connections to Bluetooth LE devices (API 18 on). */
final class GattConnector {

	private GattConnector() {
	}

	static boolean isSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	/** The BluetoothGatt of the new connection, or null when it could not be opened. */
	static Object connectGatt(BluetoothDevice device, Context context, boolean autoConnect, Object callback) {
		try {
			// callback must be a BluetoothGattCallback, or the cast throws ClassCastException. A
			// SecurityException, such as a missing Bluetooth permission, is logged and gives null.
			return device.connectGatt(context, autoConnect, (BluetoothGattCallback) callback);
		} catch (SecurityException e) {
			Logger.warn("M", "connectGatt: " + e.toString());
			return null;
		}
	}
}
