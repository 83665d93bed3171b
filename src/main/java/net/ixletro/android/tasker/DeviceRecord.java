/*
 * Holds one Bluetooth device's name, address, connected flag and major class, all fixed when the
 * record is built, plus a present flag, a valid flag and a last-seen time that can change later.
 * getKey returns the address. setLastSeen marks a record present again, and expire clears that.
 * invalidate makes isConnected false for good. getAge compares lastSeen with the wall clock.
 */
package net.ixletro.android.tasker;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

/**
 * What the service knows of one Bluetooth device: its name and address, whether it is connected
 * (from connect/disconnect broadcasts) and when a scan last saw it. A record replaced by a newer
 * one for the same device is invalidated; one not seen for too long is expired.
 */
class DeviceRecord {

	private final String name;
	private final String address;
	private final boolean connected;
	/** The major device class (BluetoothClass.Device.Major), -1 when the device gave none. */
	private final int majorClass;
	private boolean present = true;
	/**
	 * Nothing sets this back to true once invalidate clears it, so isConnected then stays false
	 * even when connected was true.
	 */
	private boolean valid = true;
	private long lastSeen;

	DeviceRecord(BluetoothDevice device, boolean connected) {
		String n = null;
		// A SecurityException (Bluetooth permission refused) is logged rather than thrown, and the
		// name stays null. isComplete then returns false, and getLabel prints the name as null.
		try {
			n = device.getName();
		} catch (SecurityException e) {
			Logger.warn("M", "BT device name: " + e.toString());
		}
		this.name = n;
		this.address = device.getAddress();
		this.connected = connected;
		this.majorClass = majorClassOf(device);
		// lastSeen starts at construction, so a fresh record has an age of 0.
		this.lastSeen = System.currentTimeMillis();
	}

	/** Whether a device of this BluetoothDevice type can be reached over Bluetooth LE. */
	static boolean isLowEnergyType(int type) {
		return type == BluetoothDevice.DEVICE_TYPE_LE || type == BluetoothDevice.DEVICE_TYPE_DUAL;
	}

	/**
	 * Returns -1 in two cases: when the device reports no class, and when reading the class is
	 * refused.
	 */
	static int majorClassOf(BluetoothDevice device) {
		try {
			BluetoothClass c = device.getBluetoothClass();
			return c == null ? -1 : c.getMajorDeviceClass();
		} catch (SecurityException e) {
			return -1;
		}
	}

	int getMajorClass() {
		return majorClass;
	}

	String getKey() {
		return address;
	}

	String getName() {
		return name;
	}

	String getLabel() {
		return name + " (" + address + ")";
	}

	/** The name a connected-device state compares with: the name, or the address without one. */
	String getConnectionName() {
		return name != null ? name : address;
	}

	String describe() {
		// For example, a connected record that has expired prints as "name (address) connected
		// expired".
		return getLabel() + (connected ? " connected" : "") + (present ? "" : " expired") + (valid ? "" : " invalid");
	}

	/** A record is usable only when the device gave both its name and address. */
	boolean isComplete() {
		return name != null && address != null;
	}

	boolean isConnected() {
		return connected && valid;
	}

	boolean isPresent() {
		return present;
	}

	/** Seconds since the device was last seen. */
	int getAge() {
		// Integer division truncates, so 1999 ms gives 1. A lastSeen later than now gives a
		// negative age.
		return (int) ((System.currentTimeMillis() - lastSeen) / 1000L);
	}

	int getAgeSeconds() {
		return getAge();
	}

	long getLastSeen() {
		return lastSeen;
	}

	/**
	 * Seeing the device again revives an expired record, but it does not undo invalidate.
	 */
	void setLastSeen(long time) {
		lastSeen = time;
		present = true;
	}

	void expire() {
		present = false;
	}

	void invalidate() {
		valid = false;
	}
}
