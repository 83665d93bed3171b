/*
 * Broadcast receiver whose forwarding is gated by a static flag. setEnabled changes only that
 * flag. onReceive logs every intent and passes it to MonitorService.sendSystemEvent only while the
 * flag is on. Static helpers read the attached devices through UsbManager: addStates collects
 * their class codes into a set the caller supplies, and getLabels returns the string array that
 * names those codes.
 */
package net.ixletro.android.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import java.util.Map;
import java.util.Set;

/**
 * The USB connection component, which MonitorService switches on while it runs a USB-connected
 * profile; while enabled, what it receives goes to MonitorService as a system event. Also the USB
 * helpers (the USB manager, the classes of attached devices and their labels).
 */
public class USBHandler extends BroadcastReceiver {

    /**
     * Static so that every receiver instance the system creates sees it. Volatile so that a write
     * from setEnabled on one thread is visible to onReceive on another.
     */
    private static volatile boolean enabled = false;

    /** Switches this handler's own flag; the component state is set separately by the caller. */
    public static void setEnabled(Context context, boolean value) {
        enabled = value;
        Logger.debug("USBHandler", "enabled: " + value);
    }

    /** The USB manager, or null on a device without USB service. */
    public static UsbManager getManager(Context context) {
        return (UsbManager) ServiceLocator.getService(context, Context.USB_SERVICE, "USBHandler", "getManager");
    }

    /**
     * Adds the USB class code (UsbConstants.USB_CLASS_*) of each USB device attached now; a device
     * whose class is set per interface adds its interfaces' classes.
     */
    public static void addStates(Context context, Set states) {
        // With no USB manager or no device list, the caller's set is left unchanged.
        UsbManager manager = getManager(context);
        if (manager == null) {
            return;
        }
        Map<String, UsbDevice> devices = manager.getDeviceList();
        if (devices == null) {
            return;
        }
        for (UsbDevice device : devices.values()) {
            // Example: a device of class 3 adds 3. A per-interface device with two interfaces of
            // class 8 adds 8 only once, because a Set keeps no duplicates.
            if (device.getDeviceClass() != UsbConstants.USB_CLASS_PER_INTERFACE) {
                states.add(Integer.valueOf(device.getDeviceClass()));
            } else {
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    states.add(Integer.valueOf(device.getInterface(i).getInterfaceClass()));
                }
            }
        }
    }

    /** Names of the USB classes: item i (i > 0) is class code i, item 0 sets no limit. */
    public static String[] getLabels(Resources res) {
        return res.getStringArray(R.array.utils_usb_classes);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("USBHandler", "received " + intent.getAction() + ", enabled " + enabled);
        // Intents received while the flag is off are logged above and then dropped.
        if (enabled) {
            MonitorService.sendSystemEvent(context, intent, -1);
        }
    }
}
