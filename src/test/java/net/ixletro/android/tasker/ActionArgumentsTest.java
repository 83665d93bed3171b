/*
 * Robolectric tests that build tasks from act(code, args...) and check that each argument changes
 * what the action does. Short tasks run to the end through TaskRun.run. Tasks that must wait on a
 * scene are queued with ExecuteService.runTask and started through a ServiceController, so the
 * test can tap the scene while the task blocks. Action 547 is the marker in most tasks: it sets a
 * global only if the task gets past the action under test, and global reads that value back.
 */
package net.ixletro.android.tasker;

import static net.ixletro.android.tasker.TaskRun.act;
import static net.ixletro.android.tasker.TaskRun.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** Actions run in tasks by ExecuteService do what each of their arguments says. */
@RunWith(RobolectricTestRunner.class)
public class ActionArgumentsTest {

  private final Application app=RuntimeEnvironment.getApplication();

  /** Idles the main looper until the scene shows (null: until the queue is done). */
  private static void await(String scene) throws Exception {
    // A 10 s cap, so a task that never ends fails the assertion below instead of hanging the test.
    long end=System.currentTimeMillis()+10000;
    // With a null scene it waits for the service to stop running; otherwise it waits for the named
    // scene to be shown.
    while((scene==null ? ExecuteService.isRunning() : !SceneRuntime.isShown(scene)) && System.currentTimeMillis()<end) {
      ShadowLooper.idleMainLooper();
      // The short sleep lets work on other threads move forward between looper passes.
      Thread.sleep(2);
    }
    // One last pass runs anything posted by the final step before the check.
    ShadowLooper.idleMainLooper();
    assertTrue(scene==null ? !ExecuteService.isRunning() : SceneRuntime.isShown(scene));
  }

  /** Queues the task as the monitor does and starts the service; waits until the scene shows (null: the task ended). */
  private ServiceController<ExecuteService> start(BundleVarStore t,String scene) throws Exception {
    // Only queues the task; the service built on the next line picks it up when startCommand runs.
    ExecuteService.runTask(app,t,0,-1,-1,null,null);
    // create followed by startCommand copies how the system starts the service; the controller is
    // returned so the test can destroy the service later.
    ServiceController<ExecuteService> c=Robolectric.buildService(ExecuteService.class).create().startCommand(0,1);
    await(scene);
    return c;
  }

  private static void run(Action... actions) throws Exception {
    TaskRun.run(task("T",actions));
  }

  private String global(String name) {
    return TaskerVariables.getStoredOrEmpty(app,name);
  }

  private static View view(String scene,String element) {
    return SceneRuntime.getScene(scene).getElement(element).getBoundView();
  }

  private Scene scene(String name,String... texts) {
    Scene sc=new Scene(name);
    // The same 400x300 size in every orientation, so the layout does not depend on the test
    // device's orientation.
    for(Orientation o : Orientation.values()) sc.setSize(o,400,300);
    for(int i=0;i<texts.length;i++) {
      TextElement t=new TextElement(texts[i]);
      t.setText(texts[i]);
      for(Orientation o : Orientation.values()) {
        t.setX(o,10);
        // Elements are 40 px tall and stacked 50 px apart: element i sits at y=10+50i, e.g. the
        // third at y=110.
        t.setY(o,10+50*i);
        t.setWidth(o,100);
        t.setHeight(o,40);
      }
      sc.addElement(t);
    }
    // Registered in the app's store so Show Scene can find it by name.
    ContextStore.get(app).addScene(sc);
    return sc;
  }

  /** Show Scene waits (unless told to go on), fades in and shows an Exit button; Hide Scene slides it out before the window goes. */
  @Test
  public void showSceneWaitsAnimatesAndExitsAndHideSceneAnimates() throws Exception {
    scene("Panel","Info");
    // The 547 marker sets %After only after Show Scene returns, so its value shows whether the
    // task waited for the scene.
    ServiceController<ExecuteService> c=start(task("T",act(47,"Panel",DisplayMode.Dialog.ordinal(),100,100,1,true,false),act(547,"%After","ran",false,false)),"Panel");
    ViewGroup root=(ViewGroup)SceneRuntime.getSceneView("Panel");
    assertTrue(shadowOf(root).getAnimations().get(0) instanceof AlphaAnimation);
    View exit=root.getChildAt(root.getChildCount()-1);
    assertEquals("Exit",((Button)exit).getText().toString());
    // About 100 ms of looper passes; %After still being empty afterwards proves the task is
    // blocked on the scene.
    for(int i=0;i<20;i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(5);
    }
    assertEquals("",global("%After"));
    // The Exit button, the last child of the root, closes the scene and lets the task go on to the
    // marker.
    assertTrue(exit.performClick());
    await(null);
    c.destroy();
    assertFalse(SceneRuntime.isCreated("Panel"));
    assertEquals("ran",global("%After"));

    // Shown again with the final argument set, so run returns while the scene stays on screen and
    // Hide Scene can act on it.
    run(act(47,"Panel",DisplayMode.Dialog.ordinal(),100,100,0,false,true));
    View shown=SceneRuntime.getSceneView("Panel");
    run(act(48,"Panel",2));
    // Hide Scene with argument 2 starts an animation set on the scene view before it is removed.
    assertTrue(shadowOf(shown).getAnimations().get(0) instanceof AnimationSet);
    // Advances the clock past the animation so the hide completes.
    ShadowLooper.idleMainLooper(300,java.util.concurrent.TimeUnit.MILLISECONDS);
    assertFalse(SceneRuntime.isShown("Panel"));
    // Destroyed so later tests start without this scene.
    SceneRuntime.destroyScene(app,"Panel",false);
  }

  /** Element actions: a back colour gradient, depth, and position, size and visibility animations over their times. */
  @Test
  public void elementActionsUseGradientDepthAndAnimationTimes() throws Exception {
    scene("Els","A","B","C");
    // One run holds every element action: a gradient on A, depths for A and B, then move, resize
    // and fade with their own times.
    run(act(47,"Els",DisplayMode.Dialog.ordinal(),100,100,0,false,true),
        act(55,"Els","A","FFFF0000","FF0000FF"),act(67,"Els","A",200),act(67,"Els","B",1),
        act(57,"Els","C",0,50,60,400),act(58,"Els","B",0,100,20,500),act(65,"Els","A",false,300));
    View a=view("Els","A"), b=view("Els","B"), cv=view("Els","C");
    // The two colour strings as signed ints: 0xFFFF0000 is -65536 and 0xFF0000FF is -16776961, in
    // the given order.
    assertEquals("[-65536, -16776961]",java.util.Arrays.toString(((GradientDrawable)a.getBackground()).getColors()));
    ViewGroup root=(ViewGroup)a.getParent();
    // B's depth of 1 puts it at index 1, and A's depth of 200 leaves it last of the three
    // children, at index 2.
    assertEquals(1,root.indexOfChild(b));
    assertEquals(2,root.indexOfChild(a));
    assertEquals(400,((TranslateAnimation)shadowOf(cv).getAnimations().get(0)).getDuration());
    assertEquals(500,((ScaleAnimation)shadowOf(b).getAnimations().get(0)).getDuration());
    assertEquals(300,((AlphaAnimation)shadowOf(a).getAnimations().get(0)).getDuration());
    // After 300 ms the fade has run and A is gone.
    ShadowLooper.idleMainLooper(300,java.util.concurrent.TimeUnit.MILLISECONDS);
    assertEquals(View.GONE,a.getVisibility());
    SceneRuntime.destroyScene(app,"Els",false);
  }

  /**
   * Built-in scenes: Popup over the keyguard when asked; Get Passphrase with Confirm asks twice and
   * refuses a mismatch; Lock shows Cancel and hides the title as asked, and a remembered code isn't asked again.
   */
  @Test
  public void popupsReadKeyguardConfirmAndLockArguments() throws Exception {
    // Runs once asking for the popup over the keyguard and once without.
    for(boolean over : new boolean[] {true,false}) {
      ServiceController<ExecuteService> c=start(task("T",act(550,"Hi","x","","Popup",5,over)),"Popup");
      // The window's FLAG_SHOW_WHEN_LOCKED bit must match the argument.
      assertEquals(over,(SceneRuntime.getWindow("Popup").getAttributes().flags&WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)!=0);
      // Tapping the text dismisses the popup so the task can end.
      view("Popup","Text1").performClick();
      await(null);
      c.destroy();
    }

    // The second entry first differs from the first ("b") and then matches it ("a"); only the
    // match lets the task reach the 547 marker.
    for(String second : new String[] {"b","a"}) {
      ServiceController<ExecuteService> c=start(task("T",act(436,"Key?","k9",true,"","",30,false),act(547,"%Kept",second,false,false)),"Enter Key");
      for(String typed : new String[] {"a",second}) {
        await("Enter Key");
        ((TextView)view("Enter Key","TextEdit1")).setText(typed);
        view("Enter Key","Footer").performClick();
      }
      await(null);
      c.destroy();
      assertEquals(second.equals("a") ? "a" : "",global("%Kept"));
    }

    // Lock is asked to show Cancel and hide its title.
    ServiceController<ExecuteService> c=start(task("T",act(15,"Locked","12",true,true,true)),"Lock");
    assertTrue(view("Lock","CancelButton").isShown());
    assertFalse(view("Lock","Title").isShown());
    ((TextView)view("Lock","TextEdit1")).setText("12");
    // Typing the right code is enough to finish the lock; no button is pressed.
    await(null);
    c.destroy();
    // The code was accepted above, so this run passes without a lock scene and reaches the marker.
    run(act(15,"Locked","12",false,true,false),act(547,"%Passed","yes",false,false));
    assertEquals("yes",global("%Passed"));
  }

  /** Browse Files lists only the files that match, hidden ones only when asked. */
  @Test
  public void browseFilesMatchesAndHidesDotFiles() throws Exception {
    File dir=new File(app.getFilesDir(),"browse");
    dir.mkdirs();
    // Three files: one matching *.txt, one that doesn't match, and a hidden one that matches.
    for(String n : new String[] {"a.txt","b.log",".h.txt"}) new File(dir,n).createNewFile();
    List<String> shown=new ArrayList<>();
    for(boolean hidden : new boolean[] {false,true}) {
      run(act(900,dir.getPath(),"*.txt",hidden));
      // Browse Files starts FileSelect; its intent is replayed in a real activity to read the list
      // it builds.
      Intent i=shadowOf(app).getNextStartedActivity();
      ListView list=(ListView)Robolectric.buildActivity(FileSelect.class,i).setup().get().findViewById(android.R.id.list);
      // Each row is prefixed with the hidden flag, so both runs collect into one list.
      for(int r=0;r<list.getAdapter().getCount();r++) shown.add(hidden+" "+list.getAdapter().getItem(r));
    }
    // ".." always comes first, .h.txt appears only in the hidden run, and b.log never appears.
    assertEquals("[false .., false a.txt, true .., true .h.txt, true a.txt]",shown.toString());
  }

  /** JavaScriptlet without Auto Exit ends at exit() or fails at its timeout; Run Script's Continue Task After Error lets the task go on. */
  @Test
  public void scriptsReadAutoExitAndContinueAfterError() throws Exception {
    // Without Auto Exit and without exit(), the script runs until its timeout and fails, so the
    // task stops before the marker.
    run(act(129,"var x=1;","",false,1),act(547,"%Jsout","noexit",false,false));
    assertEquals("",global("%Jsout"));
    run(act(129,"var x=1; exit();","",false,1),act(547,"%Jsout","exit",false,false));
    assertEquals("exit",global("%Jsout"));

    // With checkActivities on, starting an activity that nothing handles throws, so Run Script
    // fails.
    shadowOf(app).checkActivities(true);
    for(boolean go : new boolean[] {false,true}) {
      // go is Continue Task After Error: only with it does the marker run after the failed script.
      run(act(112,"s.py",go,""),act(547,"%Script","on",false,false));
      assertEquals(go ? "on" : "",global("%Script"));
    }
  }
}
