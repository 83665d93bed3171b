/*
 * Checks in one end-to-end run that edits made in Main while the monitor runs are held back until
 * Main is left. The helpers build a store with a project, day-based profiles and tasks filed in
 * it; active() reads the monitor's notification text; firstText and row find list rows by their
 * first TextView. The test starts the monitor, drives Main and MacroEdit through Robolectric, and
 * compares the notification and the queued runs before and after leaving Main.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Main is open while the monitor runs: what is changed there reaches the running monitor once Main is left. */
@RunWith(RobolectricTestRunner.class)
public class MonitorRestartTest {

  private final Application app=RuntimeEnvironment.getApplication();
  private final MonitorRun monitor=new MonitorRun();

  @Before
  public void setUp() {
    // Releases the Passive slot, clears the stored log and drains queued runs, so nothing left by
    // an earlier test counts here.
    ContextStore.releaseSlot(DataSlot.Passive,false);
    Logger.clearStoredLog();
    ExecuteService.takeQueuedRuns();
  }

  @After
  public void tearDown() {
    // Destroys the service, whose running instance is static, so it does not carry into the next
    // test.
    monitor.destroy();
  }

  private String active() {
    NotificationManager nm=(NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The monitor's notification has the id Integer.MAX_VALUE; its text joins the active profiles
    // with "|".
    return String.valueOf(shadowOf(shadowOf(nm).getNotification(Integer.MAX_VALUE)).getContentText());
  }

  private static int task(ContextStore s,String name) {
    BundleVarStore t=ContextStore.createTask();
    t.setName(name);
    t.addAction(new Action(547));
    int id=s.addTask(t);
    // The task is filed in project 0 so that Main's task list shows it.
    s.addTaskToProject(id,0);
    return id;
  }

  /**
   * An empty day list, as for Daily, gives a profile the test expects to be active on every day.
   */
  private static ContextData profile(ContextStore s,int id,String name,Integer... days) {
    DayCondition d=new DayCondition();
    d.setDays(null,new HashSet(Arrays.asList(days)),null);
    ContextData p=new ContextData(id);
    p.setName(name);
    p.setContext(2,d);
    s.addProfile(p);
    s.fileProfile(id,0);
    return p;
  }

  /**
   * Searches depth first for the first TextView, and casts every other view to ViewGroup.
   */
  private static TextView firstText(View v) {
    if(v instanceof TextView) return (TextView)v;
    for(int i=0;i<((ViewGroup)v).getChildCount();i++) {
      TextView t=firstText(((ViewGroup)v).getChildAt(i));
      if(t!=null) return t;
    }
    return null;
  }

  /**
   * The loop has no upper bound, so the name must be in the list.
   */
  private static int row(ListAdapter a,String name) {
    for(int i=0;;i++)
      if(name.equals(firstText(a.getView(i,null,null)).getText().toString())) return i;
  }

  /** Job: switching a profile off, renaming one and changing a task's priority in Main take effect in the running monitor once Main is left. */
  @Test
  public void mainsChangesReachTheRunningMonitorOnceMainIsLeft() throws Exception {
    ContextStore s=new ContextStore();
    s.addProject(new Project("Base"));
    // Weekday holds today's day and exit task Bye; Bye is the first run expected once Weekday is
    // switched off.
    profile(s,1,"Weekday",Calendar.getInstance().get(Calendar.DAY_OF_WEEK)).setTaskId(1,task(s,"Bye"));
    profile(s,2,"Daily");
    task(s,"Job");
    AppUtil.getStatePrefs(app).edit().putBoolean("dscl",true).commit();
    // extAccess lets the ACTION_TASK broadcast at the end run Job.
    AppUtil.getPrefs(app).edit().putBoolean("extAccess",true).commit();
    monitor.start(s);
    assertEquals("Weekday|Daily",active());

    Main main=Robolectric.buildActivity(Main.class,app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    // Two seconds of main-looper time let Main finish filling its lists.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    // The next lines switch Weekday off with its row's switch, long-press Daily to rename it to
    // Everyday, then open Job's editor from the task list.
    ListView lv=main.currentList();
    ((ViewGroup)((ViewGroup)main.profileAdapter.getView(row(main.profileAdapter,"Weekday"),null,lv)).getChildAt(0)).getChildAt(1).performClick();
    firstText(main.profileAdapter.getView(row(main.profileAdapter,"Daily"),null,lv)).performLongClick();
    MainUi.idle();
    main.actionMode.getMenu().performIdentifierAction(EntityChoiceModeListener.ITEM_RENAME,0);
    MainUi.idle();
    MainUi.enter("Everyday");
    main.getActionBar().setSelectedNavigationItem(EntityType.Task.ordinal());
    MainUi.idle();
    main.currentList().performItemClick(null,row(main.taskAdapter,"Job"),0);
    IntentForResult r=shadowOf(main).getNextStartedActivityForResult();
    MacroEdit edit=Robolectric.buildActivity(MacroEdit.class,r.intent).setup().get();
    ((SeekBar)edit.findViewById(R.id.task_priority)).setProgress(30);
    // Leaving MacroEdit sets its result, which is handed to Main by hand.
    edit.onBackPressed();
    shadowOf(main).receiveResult(r.intent,shadowOf(edit).getResultCode(),shadowOf(edit).getResultIntent());
    monitor.deliver();
    // While Main is open, the monitor still shows both old names.
    assertEquals("Weekday|Daily",active());

    main.onBackPressed();
    monitor.deliver();
    // Once Main is left, only the renamed profile is active.
    assertEquals("Everyday",active());
    // The runs are copied out before the external call, because takeQueuedRuns drains the queue.
    List runs=new ArrayList(ExecuteService.takeQueuedRuns());
    app.sendBroadcast(new Intent(MonitorService.ACTION_TASK).putExtra("task_name","Job"));
    monitor.deliver();
    runs.addAll(ExecuteService.takeQueuedRuns());
    // Two runs: Bye, Weekday's exit task, then Job at the priority set in MacroEdit.
    assertEquals(2,runs.size());
    assertEquals("Bye",((ExecuteService.Run)runs.get(0)).task.getName());
    assertEquals(30,((ExecuteService.Run)runs.get(1)).priority);
  }
}
