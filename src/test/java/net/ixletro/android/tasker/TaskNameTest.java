/*
 * Opens an existing task from Main's Tasks tab in MacroEdit, clears its name and presses Back. The
 * test then checks that the editor refused: the toast shows string 990, MacroEdit stays open, and
 * the store still holds the task under its old name.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TaskNameTest {

  /** Job: a task opened from the Tasks tab and given an empty name in MacroEdit is refused with a message and keeps its name. */
  @Test
  public void emptyNameOfExistingTaskIsRefused() throws Exception {
    Application app=RuntimeEnvironment.getApplication();
    ContextStore.releaseSlot(DataSlot.Passive,false);
    ContextStore s=new ContextStore();
    s.addProject(new Project("Base"));
    BundleVarStore t=ContextStore.createTask();
    t.setName("Job");
    s.addTaskToProject(s.addTask(t),0);
    s.saveToFile(app,ContextStore.AUTO_BACKUP);
    AppUtil.getStatePrefs(app).edit().putBoolean("dscl",true).commit();
    Main main=Robolectric.buildActivity(Main.class,app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    // Two seconds of main-looper time let Main's posted start-up work run before the tab is
    // switched.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    main.getActionBar().setSelectedNavigationItem(EntityType.Task.ordinal());
    MainUi.idle();
    // Position 0 is the only task, Job, in the list the tab shows.
    main.currentList().performItemClick(null,0,0);
    MacroEdit edit=Robolectric.buildActivity(MacroEdit.class,shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    ((EditText)edit.findViewById(R.id.task_name)).setText("");
    edit.onBackPressed();
    MainUi.idle();
    assertEquals(ResourceStrings.get(app,990),ShadowToast.getTextOfLatestToast());
    assertFalse(edit.isFinishing());
    // Looked up by its old name: a null here would mean the empty name had been taken.
    assertEquals("Job",main.data.getTaskByName("Job").getName());
  }
}
