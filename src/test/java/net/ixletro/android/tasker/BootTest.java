/*
 * Saves a profile whose Boot event task sets %BOOTED, switches the monitor's enabled setting, and
 * sends BOOT_COMPLETED through the app's manifest receivers. The enabled test then has MonitorRun
 * deliver the started service and runs the queued task; the disabled test checks that no service
 * was started.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The system's boot broadcast, sent to the app's manifest receivers as the phone sends it after a restart. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

  private final Application app=RuntimeEnvironment.getApplication();

  /** Stores the profile "OnBoot" (Boot event, enter task sets %BOOTED), turns the monitor on or off and sends BOOT_COMPLETED. */
  private void boot(boolean enabled) throws Exception {
    ContextStore store=new ContextStore();
    BundleVarStore task=ContextStore.createTask();
    task.setName("Booted");
    Action set=new Action(547);
    set.setArg(0,"%BOOTED");
    set.setArg(1,"yes");
    task.addAction(set);
    ContextData p=new ContextData(1);
    p.setName("OnBoot");
    p.setContext(7,new EventInstance(411));
    p.setTaskId(0,store.addTask(task));
    store.addProfile(p);
    // Written to file because the monitor started by the boot loads its data from there, not from
    // this object.
    store.saveToFile(app,ContextStore.AUTO_BACKUP);
    MonitorService.setMonitorEnabled(app,enabled);
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // Idles the main looper so the receiver runs and can start the service.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Job: with the monitor enabled, the boot starts it and the Boot event profile's task sets %BOOTED. */
  @Test
  public void bootStartsEnabledMonitorAndFiresBootEvent() throws Exception {
    boot(true);
    MonitorRun monitor=new MonitorRun();
    // Hands the started service intent to a new monitor instance.
    monitor.deliver();
    assertNotNull(monitor.service());
    // Runs the task that the Boot event queued.
    TaskRun.runService();
    assertEquals("yes",TaskerVariables.getStoredOrEmpty(app,"%BOOTED"));
  }

  /** With the monitor disabled, the boot starts nothing. */
  @Test
  public void bootStartsNothingWhenMonitorDisabled() throws Exception {
    boot(false);
    // No started service means the receiver did nothing.
    assertNull(shadowOf(app).getNextStartedService());
  }
}
