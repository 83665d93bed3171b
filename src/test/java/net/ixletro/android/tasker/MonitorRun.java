/*
 * Plays the Android system around MonitorService for tests. start() saves the store, enables the
 * monitor and sends its start request. deliver() drains the shadow app's queue of started services
 * and hands each intent meant for the monitor to a single ServiceController, which the first such
 * intent creates. Every entry point idles the main looper, so broadcasts and posted work have run
 * before the caller asserts. state() builds an ActivationState from the saved form of a state
 * context.
 */
package net.ixletro.android.tasker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The monitor as Android runs it for a test: every intent started for it goes to one service, created by the first. */
final class MonitorRun {

  private final Application app=RuntimeEnvironment.getApplication();
  private ServiceController<MonitorService> service;
  /**
   * Rises by one per start command, so the commands get the ids 1, 2, 3 and so on.
   */
  private int startId;

  /** Saves the store where the monitor loads it, enables the monitor and starts it through its helper. */
  void start(ContextStore store) throws Exception {
    // Written before the start request, because the monitor loads this file when it starts.
    store.saveToFile(app,ContextStore.AUTO_BACKUP);
    MonitorService.setMonitorEnabled(app,true);
    MonitorService.sendStartRequest(app);
    deliver();
  }

  /** Idles the main looper (broadcasts) and hands every intent sent to the monitor on to it, as the system would. */
  void deliver() {
    shadowOf(Looper.getMainLooper()).idle();
    // Every queued start is taken, and intents for other services are dropped without being handed
    // on.
    for(Intent i;(i=shadowOf(app).getNextStartedService())!=null;)
      if(i.getComponent()!=null && MonitorService.class.getName().equals(i.getComponent().getClassName())) handOn(i);
  }

  /** Starts the monitor with the intent (the first creates it), then idles the main looper. */
  void handOn(Intent intent) {
    // The service is built only once; later intents go to the same instance.
    if(service==null) service=Robolectric.buildService(MonitorService.class,intent).create();
    service.withIntent(intent).startCommand(0,++startId);
    shadowOf(Looper.getMainLooper()).idle();
  }

  void broadcast(Intent intent) {
    app.sendBroadcast(intent);
    deliver();
  }

  void broadcastSticky(Intent intent) {
    app.sendStickyBroadcast(intent);
    deliver();
  }

  /** The running monitor, null until an intent reached it. */
  MonitorService service() {
    return service==null ? null : service.get();
  }

  /** Destroys the monitor if it was created: its running instance is static and goes with onDestroy. */
  void destroy() {
    if(service!=null) service.destroy();
  }

  /** A state context with its arguments (Integer int, String text, Boolean switch, Bundle plug-in data), built from its saved form. */
  static ActivationState state(int code,Object... args) {
    ElementState s=new ElementState("State",1);
    s.putInt("code",code);
    s.putInt("argc",args.length);
    for(int i=0;i<args.length;i++) {
      // Anything that is not an Integer, Boolean or Bundle is cast to String, so an argument of
      // any other type throws ClassCastException.
      ActionArg a=new ActionArg(args[i] instanceof Integer ? 0 : args[i] instanceof Boolean ? 3 : args[i] instanceof Bundle ? 5 : 1);
      if(args[i] instanceof Integer) a.setValue((Integer)args[i]);
      else if(args[i] instanceof Bundle) a.setBundle((Bundle)args[i]);
      else if(args[i] instanceof Boolean) a.setTrue((Boolean)args[i]);
      else a.setText((String)args[i]);
      // Each argument is stored under its indexed key, and argc tells the reader how many there
      // are.
      s.putState(ElementState.indexedKey("arg",i),a.serialize(0));
    }
    return new ActivationState(s);
  }
}
