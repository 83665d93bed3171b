/*
 * Wraps the Bluetooth APIs for the rest of the app: getting the adapter (from the system service,
 * or the static default adapter), feature and device checks, paired-device lists for pick lists, a
 * GATT callback and one LE scan at a time. The running scan's callback and scanner sit in static
 * fields guarded by the class lock. startLeScan fills them, stopScan and a failed scan clear them,
 * and isScanning reads them. Scan results and GATT connections reach callers only as messages on
 * the Handler they pass in.
 */
package net.ixletro.android.tasker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;

/**
 * Bluetooth access: the adapter, feature checks, and a low-energy scan whose results go to a
 * Handler. Only one LE scan runs at a time.
 */
public final class BluetoothHelper {

    private static final String TAG = "BluetoothHelper";

    /** Callback of the LE scan now running, null when none runs. */
    private static ScanCallback leCallback = null;
    /**
     * This is the scanner the running callback was registered with, which stopScan needs to stop
     * that callback; it is set and cleared together with leCallback.
     */
    private static BluetoothLeScanner leScanner = null;

    private BluetoothHelper() {}

    /** The adapter from the Bluetooth service, null when the device has none. */
    public static BluetoothAdapter getAdapter(Context context) {
        // A missing service yields null here, and so does getAdapter, instead of an exception.
        BluetoothManager manager = (BluetoothManager) ServiceLocator.getService(context, Context.BLUETOOTH_SERVICE,
                TAG, "getAdapter");
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * The static default adapter is the way to the adapter only before SDK 18; from then on it
     * comes from the Bluetooth service (getAdapter).
     */
    public static boolean canUseDefaultAdapter() {
        // JELLY_BEAN_MR2 is SDK 18.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static BluetoothAdapter getDefaultAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * The paired devices (the state editor's pick lists): each entry holds the device's address
     * and/or its name, as asked; none without an adapter or the permission to list them.
     */
    public static String[] getDeviceNames(boolean addresses, boolean names) {
        java.util.List list = new java.util.ArrayList();
        // This uses the static default adapter whatever the SDK level is.
        BluetoothAdapter adapter = getDefaultAdapter();
        try {
            // Without the permission, getBondedDevices can throw a SecurityException; it is caught
            // below, and the entries built so far are returned.
            if (adapter != null && adapter.getBondedDevices() != null) {
                for (BluetoothDevice d : adapter.getBondedDevices()) {
                    // A device without a name becomes an empty string, so with both flags its
                    // entry is a space followed by the address.
                    String name = d.getName() == null ? "" : d.getName();
                    // With neither flag set, the entry is the name, the same as with names alone.
                    list.add(addresses && names ? name + " " + d.getAddress() : addresses ? d.getAddress() : name);
                }
            }
        } catch (SecurityException e) {
            Logger.warn("BluetoothHelper", "getDeviceNames: " + e.getMessage());
        }
        return (String[]) list.toArray(new String[0]);
    }

    public static boolean isSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    public static boolean hasBluetoothLe(PackageManager pm) {
        return pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** Bonded to this device, or an audio/video device such as a headset. */
    public static boolean isBondedOrHeadset(BluetoothDevice device) {
        // Bonding is checked first, so the class is only read for an unbonded device, and a device
        // that reports no class counts as no headset.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            return true;
        }
        BluetoothClass btClass = device.getBluetoothClass();
        return btClass != null && btClass.getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO;
    }

    /** Names of the device classes: item i (i > 0) is the major class i << 8, item 0 sets no limit. */
    public static String[] getLabels(Resources res) {
        return res.getStringArray(R.array.utils_bt_major_classes);
    }

    /**
     * A BluetoothGattCallback that tells the handler when a device answered: on a successful
     * connection it sends what = BluetoothProfile.STATE_CONNECTED, obj = the BluetoothDevice. Other
     * connection changes are only logged.
     */
    public static Object createGattCallback(final Handler handler) {
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Only a successful connect is forwarded; because newState is used as the what,
                // the message's what equals BluetoothProfile.STATE_CONNECTED.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    handler.obtainMessage(newState, gatt.getDevice()).sendToTarget();
                } else {
                    Logger.debug(TAG, "gatt state " + newState + " status " + status);
                }
            }
        };
    }

    /**
     * Starts an LE scan; each result is sent to the handler as a message with what = the callback
     * type and obj = the BluetoothDevice. False when there is no adapter or LE scanner, or a scan
     * already runs.
     */
    public static synchronized boolean startLeScan(Context context, final Handler handler) {
        // The check and the later assignments both run under the class lock, so two callers can't
        // both start a scan.
        if (leCallback != null) {
            Logger.debug(TAG, "LE scan already running");
            return false;
        }
        BluetoothAdapter adapter = getAdapter(context);
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            Logger.debug(TAG, "no LE scanner");
            return false;
        }
        // Each result becomes one message, with what set to the callbackType the scanner reports
        // and obj set to the device.
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                handler.obtainMessage(callbackType, result.getDevice()).sendToTarget();
            }

            @Override
            public void onScanFailed(int errorCode) {
                Logger.warn(TAG, "LE scan failed: " + errorCode);
                // Clearing the fields under the same lock lets a new scan start; a later stopScan
                // finds no callback and does nothing.
                synchronized (BluetoothHelper.class) {
                    leCallback = null;
                    leScanner = null;
                }
            }
        };
        // The fields are set only after startScan returns, so if it throws they stay null and no
        // scan counts as running.
        scanner.startScan(callback);
        leCallback = callback;
        leScanner = scanner;
        return true;
    }

    public static synchronized boolean isScanning() {
        return leCallback != null;
    }

    public static synchronized void stopScan(Context context) {
        if (leCallback != null) {
            // leScanner is non-null whenever leCallback is, because the two are always set and
            // cleared together.
            leScanner.stopScan(leCallback);
            leCallback = null;
            leScanner = null;
        }
    }
}
