/*
 * Helpers shared by the tests that run tasks. act and task build actions and tasks. run queues a
 * task through ExecuteService.runTask and then calls runService, which creates the service; finish
 * then idles the main looper until the service reports it is no longer running.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertFalse;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** Tasks as the tests build them, queued as the monitor queues them and run by the started ExecuteService. */
final class TaskRun {

  private TaskRun() {}

  /** An action with its arguments set in order (Integer, String or Boolean; null leaves one). */
  static Action act(int code, Object... args) {
    Action a = new Action(code);
    for (int i = 0; i < args.length; i++) {
      // An argument of any other type, null included, is skipped, so argument i keeps whatever new
      // Action(code) gave it.
      if (args[i] instanceof Integer) a.setArg(i, ((Integer) args[i]).intValue());
      else if (args[i] instanceof String) a.setArg(i, (String) args[i]);
      else if (args[i] instanceof Boolean) a.setArg(i, ((Boolean) args[i]).booleanValue());
    }
    return a;
  }

  static BundleVarStore task(String name, Action... actions) {
    // A plain BundleVarStore rather than one from ContextStore.createTask, and it is not added to
    // any store.
    BundleVarStore t = new BundleVarStore();
    t.setName(name);
    for (Action a : actions) t.addAction(a);
    return t;
  }

  /** Queues the task (null: none) as the monitor does, starts the service and lets it finish the queue. */
  static void run(BundleVarStore task) throws Exception {
    if (task != null) ExecuteService.runTask(RuntimeEnvironment.getApplication(), task, 0, -1, -1, null, null);
    runService();
  }

  /** Starts the service and lets it work through the queue. */
  static void runService() throws Exception {
    // Calls create, then startCommand with flags 0 and start id 1.
    finish(Robolectric.buildService(ExecuteService.class).create().startCommand(0, 1));
  }

  /** Lets the started service finish the queue. */
  static void finish(ServiceController<ExecuteService> service) throws Exception {
    // Polls for at most 10 s, idling the main looper with 2 ms sleeps in between, then asserts the
    // queue is done, so a stuck task fails the test instead of hanging it.
    long end = System.currentTimeMillis() + 10000;
    while (ExecuteService.isRunning() && System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(2);
    }
    ShadowLooper.idleMainLooper();
    assertFalse("queue not done", ExecuteService.isRunning());
    service.destroy();
  }
}
