/*
 * Tests the task runner end to end. Each test queues one or more tasks with
 * ExecuteService.runTask, then TaskRun.runService, or a ServiceController started by hand, works
 * through the queue. Results are read back as stored globals through TaskerVariables or from the
 * run log file. The task helper builds a named task with a priority, and the set helper builds the
 * variable-setting action that most steps use. Names that start with a capital letter read back as
 * globals, while lowercase ones such as %num stay local to their run and read as empty. The order
 * of queuing matters wherever one task reads what another left behind.
 */
package net.ixletro.android.tasker;

import static net.ixletro.android.tasker.TaskRun.act;
import static net.ixletro.android.tasker.TaskRun.runService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

/** Tasks handed to ExecuteService as the monitor hands them, run by the started service. */
@RunWith(RobolectricTestRunner.class)
public class ExecuteServiceTest {

  /**
   * The application is the context for queuing tasks and for reading globals and the run log.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Builds the variable-setting action from a name and a value; append set to true adds to the
   * current value, which is how strings such as "1two3x." build up step by step.
   */
  private static Action set(String name, String value, boolean append) {
    return act(547, name, value, false, append);
  }

  /**
   * Actions are added in the order given, and that order is the order they run in.
   */
  private static BundleVarStore task(String name, int priority, Action... actions) {
    BundleVarStore t = new BundleVarStore();
    t.setName(name);
    t.setPriority(priority);
    for (Action a : actions) t.addAction(a);
    return t;
  }

  /**
   * Reads the stored global, so locals never show here and an unset name gives "".
   */
  private String global(String name) {
    return TaskerVariables.getStoredOrEmpty(app, name);
  }

  /**
   * The run log accumulates "Action …Err" and "Task Exit…" lines; it reads as empty when no file
   * exists yet.
   */
  private String runLog() throws Exception {
    File f = new File(app.getFilesDir(), RunLog.FILE_NAME);
    return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
  }

  /** Job 1: a task's actions run in order, leaving variables, a file and a notification. */
  @Test
  public void actionsRunInOrderAndLeaveTheirResults() throws Exception {
    File out = new File(app.getFilesDir(), "out.txt");
    Bundle params = new Bundle();
    params.putString("%par1", "5");
    // %par1 arrives as the local "5" and gets 2 added, giving 7. %Result becomes "7-hi", which is
    // written to out.txt and kept as a global; %num reads as empty globally because it was only
    // local.
    ExecuteService.runTask(app, task("Several", 0,
        set("%Greeting", "hi", false),
        set("%num", "%par1", false),
        act(888, "%num", 2),
        set("%Result", "%num-%Greeting", false),
        act(410, out.getPath(), "%Result", false, false),
        act(523, "Done %num", "text")), 0, -1, -1, null, params);
    runService();

    assertEquals("7-hi", global("%Result"));
    assertEquals("", global("%num"));
    assertEquals("7-hi", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(1, shadowOf(nm).getAllNotifications().size());
    // A "Task ExitOK" line with the task name marks a run that ended without an error.
    assertTrue(runLog().contains("Task ExitOK Several"));
  }

  /** Job 2: For goes round its items (a range and a word); If/Else picks the branch each time. */
  @Test
  public void ifElseAndForBranchAndLoop() throws Exception {
    Action ifTwo = act(37);
    // The condition is tested against %item on every pass because it sits inside the loop.
    ifTwo.setConditions(new ConditionList(new Condition(Operator.Matches, "%item", "2")));
    ExecuteService.runTask(app, task("Loop", 0,
        act(39, "%item", "1:3,x"),
        ifTwo,
        set("%Out", "two", true),
        act(43),
        set("%Out", "%item", true),
        act(38),
        act(40),
        set("%Out", ".", true)), 0, -1, -1, null, null);
    // The items of "1:3,x" are 1, 2, 3, then the word x. Tracing them gives 1, "two" in place of
    // 2, 3 and x, then "." after the loop, so "1two3x.".
    runService();
    assertEquals("1two3x.", global("%Out"));
  }

  /**
   * Job 3: a failing action (a Goto to a missing label) stops its task and is logged; with
   * continue on error the task goes on. The action-level If and Goto by label are honoured.
   */
  @Test
  public void failingActionStopsTheTaskUnlessToldToContinue() throws Exception {
    Action skipped = set("%Avar", "skipped", false);
    // By this point %Avar is "1", which doesn't match "nope", so this step is skipped and %Avar
    // stays 1.
    skipped.setConditions(new ConditionList(new Condition(Operator.Matches, "%Avar", "nope")));
    // Jumps to the label "end", which is set on the last action of GoesOn, so "not this" is
    // skipped.
    Action jump = act(135, 1, 0, "end");
    Action end = set("%Avar", "%Avar-end", false);
    end.setLabel("end");
    // Stops fails at its third action, the Goto to "missing", so %Avar is never set to 2.
    ExecuteService.runTask(app, task("Stops", 0,
        set("%Avar", "1", false), skipped, act(135, 1, 0, "missing"), set("%Avar", "2", false)), 0, -1, -1, null, null);
    Action goesOn = act(135, 1, 0, "missing");
    goesOn.setContinueOnError(true);
    // Queued second at the same priority, GoesOn runs after Stops and reads the %Avar of "1" left
    // behind. After the continued failure %err is "1", and the end step turns %Avar into "1-end".
    ExecuteService.runTask(app, task("GoesOn", 0,
        goesOn, set("%Bvar", "%err", false), jump, set("%Bvar", "not this", false), end), 0, -1, -1, null, null);
    runService();

    // "Stops.3" names the third action of the task Stops.
    assertTrue(runLog().contains("Action Stops.3 135 Err"));
    assertTrue(runLog().contains("Task ExitErr Stops"));
    assertEquals("1", global("%Bvar"));
    assertEquals("1-end", global("%Avar"));
  }

  /** Job 4: Perform Task runs the named task with %par1/%par2 and gets its Return value. */
  @Test
  public void performTaskRunsAnotherTaskAndReturnsItsValue() throws Exception {
    // Pair's first action returns "%par1+%par2", and the set after it never runs, which the empty
    // %Late confirms.
    ContextStore.get(app).addTask(task("Pair", 0, act(126, "%par1+%par2"), set("%Late", "no", false)));
    // "a" and "b" become Pair's %par1 and %par2. The returned value lands in the caller's local
    // %got and is copied into the global %Got as "[a+b]".
    ExecuteService.runTask(app, task("Caller", 0,
        act(130, "Pair", false, 0, "a", "b", "%got"),
        set("%Got", "[%got]", false)), 0, -1, -1, null, null);
    runService();
    assertEquals("[a+b]", global("%Got"));
    assertEquals("", global("%Late"));
  }

  /** Job 5: a plug-in action fires the plug-in's intent with its bundle and takes back its variables. */
  @Test
  public void pluginActionFiresItsIntentAndTakesReturnedVariables() throws Exception {
    ShadowPackageManager pm = shadowOf(app.getPackageManager());
    ComponentName edit = new ComponentName("com.example.weather", "com.example.weather.Edit");
    ComponentName fire = new ComponentName("com.example.weather", "com.example.weather.Fire");
    // The edit activity, with its label and EDIT_SETTING filter, is what the test expects the
    // registry to list as the plug-in action "Weather"; the fire receiver is the target of the
    // FIRE_SETTING broadcast.
    ActivityInfo e = pm.addActivityIfNotPresent(edit);
    e.nonLocalizedLabel = "Weather";
    e.exported = true;
    pm.addIntentFilterForActivity(edit, new IntentFilter("com.twofortyfouram.locale.intent.action.EDIT_SETTING"));
    ActivityInfo r = pm.addReceiverIfNotPresent(fire);
    r.exported = true;
    pm.addIntentFilterForReceiver(fire, new IntentFilter("com.twofortyfouram.locale.intent.action.FIRE_SETTING"));
    // A reload is requested before initPlugins, and again at the end once the components are
    // removed, so the registry is built with this test's plug-in and later tests don't see it.
    PluginRegistry.requestReload();
    PluginRegistry.initPlugins(app);
    final Bundle[] got = {null};
    // This receiver plays the plug-in's part: it records the extras it receives and answers with a
    // result bundle that holds %temp under BundleUtil.EXTRA_VARIABLES.
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        got[0] = intent.getExtras();
        Bundle ret = new Bundle();
        Bundle vars = new Bundle();
        vars.putString("%temp", "21");
        ret.putBundle(BundleUtil.EXTRA_VARIABLES, vars);
        setResult(Activity.RESULT_OK, null, ret);
      }
    }, new IntentFilter("com.twofortyfouram.locale.intent.action.FIRE_SETTING"), Context.RECEIVER_EXPORTED);

    Action plugin = new Action(PluginRegistry.nameToCode(EventKind.Action, "Weather"));
    Bundle stored = new Bundle();
    // The stored bundle holds "%town", which is expanded from the task's locals before firing, so
    // the plug-in sees "Oslo".
    stored.putString("city", "%town");
    plugin.getArg(0).setBundle(stored);
    plugin.setArg(3, 5);
    Bundle params = new Bundle();
    params.putString("%town", "Oslo");
    ExecuteService.runTask(app, task("Plug", 0, plugin, set("%Temp", "%temp", false)), 0, -1, -1, null, params);
    runService();

    Intent sent = null;
    // The last broadcast addressed to the fire component is the one this action sent.
    for (Intent i : shadowOf(app).getBroadcastIntents())
      if (fire.equals(i.getComponent())) sent = i;
    assertEquals("Oslo", sent.getStringExtra("city"));
    assertEquals("Oslo", got[0].getString("city"));
    // %temp comes back as a local from the result bundle, and the following set copies it into the
    // global %Temp.
    assertEquals("21", global("%Temp"));
    pm.removeActivity(edit);
    pm.removeReceiver(fire);
    PluginRegistry.requestReload();
  }

  /** Goto out of a loop ends it; Stop with a task's name drops that queued task. */
  @Test
  public void gotoEndOfLoopAndStopOfAnotherTask() throws Exception {
    Action ifThree = act(37);
    ifThree.setConditions(new ConditionList(new Condition(Operator.Matches, "%item", "3")));
    // The loop covers 1 to 5, but when %item is 3 the Goto leaves it before the append, so %Seen
    // is "12". A has priority 5, so B, queued at priority 1, is still waiting when A's last action
    // stops it by name.
    ExecuteService.runTask(app, task("A", 5,
        act(39, "%item", "1:5"), ifThree, act(135, 3), act(38), set("%Seen", "%item", true), act(40),
        act(137, false, "B")), 0, -1, -1, null, null);
    ExecuteService.runTask(app, task("B", 1, set("%Bran", "yes", false)), 0, -1, -1, null, null);
    runService();
    assertEquals("12", global("%Seen"));
    assertEquals("", global("%Bran"));
  }

  /** The Variables actions: split, process, join, section, replace, convert, push/pop, wrapping increment. */
  @Test
  public void variableActionsWorkOnValuesAndArrays() throws Exception {
    // Trace: "b,a,c" is split on ",". The expected "a+b+c" shows the items were put in order
    // before being joined with "-" into "a-b-c". The section from position 3, length 1, gives "b"
    // in %Mid, which is converted to "B", and the replace turns "-" into "+". Two pushes at
    // position 1 leave y at 1 and x at 2, so popping position 2 gives x. Adding 2 with a wrap at 3
    // twice goes 0, 2, then 4 wraps to 1.
    ExecuteService.runTask(app, task("Vars", 0,
        set("%List", "b,a,c", false),
        act(590, "%List", ",", false),
        act(369, "%List", 5),
        act(592, "%List", "-", true),
        act(597, "%List", 3, 1, false, "%Mid"),
        act(598, "%List", "-", false, false, false, "", true, "+"),
        act(596, "%Mid", 29, "%Upper"),
        act(355, "%Arr", 1, "x", false),
        act(355, "%Arr", 1, "y", false),
        act(356, "%Arr", 2, "%Popped"),
        act(888, "%Cnt", 2, 3),
        act(888, "%Cnt", 2, 3)), 0, -1, -1, null, null);
    runService();
    assertEquals("a+b+c", global("%List"));
    // An empty %List1 shows the array elements no longer exist after the join.
    assertEquals("", global("%List1"));
    assertEquals("B", global("%Upper"));
    assertEquals("x", global("%Popped"));
    assertEquals("y", global("%Arr1"));
    assertEquals("", global("%Arr2"));
    assertEquals("1", global("%Cnt"));
  }

  /** Variable Clear clears the variable it names, not one that its value names. */
  @Test
  public void variableClearClearsTheVariableItNames() throws Exception {
    // %Copy holds the text "%Other"; clearing %Copy must not follow that reference, so %Other
    // keeps "kept".
    ExecuteService.runTask(app, task("Clear", 0,
        set("%Copy", "%Other", false), set("%Other", "kept", false), act(549, "%Copy", false)), 0, -1, -1, null, null);
    runService();
    assertEquals("", global("%Copy"));
    assertEquals("kept", global("%Other"));
  }

  /** Job 6: of two queued tasks the one of higher priority runs first. */
  @Test
  public void higherPriorityTaskRunsFirst() throws Exception {
    // Low is queued first, so the "HL" order can only come from priority, not from queue order.
    ExecuteService.runTask(app, task("Low", 1, set("%Order", "L", true)), 0, -1, -1, null, null);
    ExecuteService.runTask(app, task("High", 5, set("%Order", "H", true)), 0, -1, -1, null, null);
    runService();
    assertEquals("HL", global("%Order"));
  }

  /** Job: while "Loop" waits 4 s, "Halt" queued half a second later runs at once and stops it, so Loop doesn't go on. */
  @Test
  public void waitingTaskLetsOthersRunAndStopIt() throws Exception {
    // Loop's first action waits 4 s; the service is started by hand so Halt can be queued while
    // that wait is going on.
    ExecuteService.runTask(app, task("Loop", 5, act(30, 0, 4, 0, 0, 0), set("%LOOPDONE", "yes", false)), 0, -1, -1, null, null);
    ServiceController<ExecuteService> c = Robolectric.buildService(ExecuteService.class).create().startCommand(0, 1);
    // Half a second gives the service time to start Loop and reach the wait.
    Thread.sleep(500);
    long queued = System.currentTimeMillis();
    ExecuteService.runTask(app, task("Halt", 5, act(137, false, "Loop"), set("%HALTED", "yes", false)), 0, -1, -1, null, null);
    // A second start command gives Halt to the running service, and TaskRun.finish then drives the
    // controller until the work is done.
    c.startCommand(0, 2);
    TaskRun.finish(c);
    // Under 2 s from queuing Halt means Halt didn't wait out Loop's 4 s.
    assertTrue(System.currentTimeMillis() - queued < 2000);
    assertEquals("yes", global("%HALTED"));
    assertEquals("", global("%LOOPDONE"));
  }
}
