/*
 * Tests the USB state condition with a running monitor. Two profiles watch different USB class
 * options, and the monitor starts on their store. A device is attached and then detached, both in
 * the shadow UsbManager and through the broadcasts Android sends. Each change is followed by
 * runService so that the enter or exit task the monitor queued actually runs. The variables those
 * tasks set show which profile fired.
 */
package net.ixletro.android.tasker;

import static net.ixletro.android.tasker.TaskRun.act;
import static net.ixletro.android.tasker.TaskRun.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The USB state (150): devices plugged in and out while the monitor runs, with the broadcasts Android sends for them. */
@RunWith(RobolectricTestRunner.class)
public class UsbStateTest {

  private final Application app=RuntimeEnvironment.getApplication();
  /**
   * One monitor per test, destroyed in tearDown so that its service doesn't outlive the test.
   */
  private final MonitorRun monitor=new MonitorRun();

  @After
  public void tearDown() {
    monitor.destroy();
  }

  /** A USB state profile for the class at the option index, whose enter task sets the variable to "in" and exit task to "out". */
  private static void profile(ContextStore store,int id,int usbClass,String var) {
    ContextData p=new ContextData(id);
    p.setName("Usb"+id);
    // State 150 goes into context slot 4 with the class option index as its argument; the enter
    // task goes in slot 0 and the exit task in slot 1, both added to the same store.
    p.setContext(4,MonitorRun.state(150,usbClass));
    p.setTaskId(0,store.addTask(task("In"+id,act(547,var,"in"))));
    p.setTaskId(1,store.addTask(task("Out"+id,act(547,var,"out"))));
    store.addProfile(p);
  }

  /** A device of the USB class, as the USB host reports it. */
  private static UsbDevice device(int usbClass) {
    // The UsbDevice constructor is called by reflection; its serial-reader argument is filled with
    // an instance of IUsbSerialReader's nested Default class.
    Class<?> reader=ReflectionHelpers.loadClass(UsbDevice.class.getClassLoader(),"android.hardware.usb.IUsbSerialReader");
    return ReflectionHelpers.callConstructor(UsbDevice.class,
        ClassParameter.from(String.class,"/dev/bus/usb/001/002"),ClassParameter.from(int.class,0x0781),ClassParameter.from(int.class,0x5567),
        ClassParameter.from(int.class,usbClass),ClassParameter.from(int.class,6),ClassParameter.from(int.class,80),
        ClassParameter.from(String.class,"Maker"),ClassParameter.from(String.class,"Stick"),ClassParameter.from(String.class,"1.00"),
        ClassParameter.from(UsbConfiguration[].class,new UsbConfiguration[0]),
        ClassParameter.from(reader,ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(UsbDevice.class.getClassLoader(),reader.getName()+"$Default"))),
        ClassParameter.from(boolean.class,false),ClassParameter.from(boolean.class,false),ClassParameter.from(boolean.class,false),
        ClassParameter.from(boolean.class,false),ClassParameter.from(boolean.class,false));
  }

  private String var(String name) {
    return TaskerVariables.getStoredOrEmpty(app,name);
  }

  /** Job: attaching a mass storage device runs the Any profile's enter task, detaching it its exit task; a Printer profile stays off. */
  @Test
  public void attachAndDetachReachTheMonitor() throws Exception {
    ContextStore store=new ContextStore();
    profile(store,1,0,"%USB");
    profile(store,2,7,"%PRINTER");
    monitor.start(store);
    // Nothing is attached yet, so running the queue leaves %USB empty.
    TaskRun.runService();
    assertEquals("",var("%USB"));

    ShadowUsbManager usb=shadowOf((UsbManager)app.getSystemService(Context.USB_SERVICE));
    UsbDevice stick=device(8);
    // The device goes into the shadow manager's device list as well as into the broadcast's extra.
    usb.addOrUpdateUsbDevice(stick,true);
    monitor.broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE,stick));
    TaskRun.runService();
    assertEquals("in",var("%USB"));
    assertEquals("",var("%PRINTER"));
    // Profile 2, with class option 7, did not become active for this class-8 device.
    assertFalse(monitor.service().monitorRegistry.getProfile(2).isActive());

    usb.removeUsbDevice(stick);
    monitor.broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE,stick));
    // Advances the main looper's clock by 1.1 s before deliver() hands the monitor its pending
    // events; the exit task then runs on the next runService.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    monitor.deliver();
    TaskRun.runService();
    assertEquals("out",var("%USB"));
  }
}
