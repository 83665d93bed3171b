/*
 * Reconnects or releases a GATT connection passed as an Object.
 */
package net.ixletro.android.tasker;

import android.bluetooth.BluetoothGatt;

/** Reconnects and closes GATT connections kept as plain objects by the service. */
final class GattUtil {

	private GattUtil() {
	}

	static boolean reconnect(Object gatt) {
		try {
			// True when the connection attempt was started; a SecurityException gives false.
			return ((BluetoothGatt) gatt).connect();
		} catch (SecurityException e) {
			Logger.warn("M", "gatt connect: " + e.toString());
			return false;
		}
	}

	static void close(Object gatt) {
		try {
			((BluetoothGatt) gatt).close();
		} catch (SecurityException e) {
			Logger.warn("M", "gatt close: " + e.toString());
		}
	}
}
