/*
 * Builds a scene named Mine in SceneEdit with a Text Edit, a Web View and a Rectangle, saves the
 * edited store to AUTO_BACKUP and adds the Swiped task. It then shows the scene with a Show Scene
 * task and checks each element through the views SceneRuntime bound: a task reads the typed text
 * back, the WebView was given the HTML, and a horizontal stroke on the Rectangle runs Swiped with
 * the stroke's direction and length.
 */
package net.ixletro.android.tasker;

import static net.ixletro.android.tasker.TaskRun.act;
import static net.ixletro.android.tasker.TaskRun.run;
import static net.ixletro.android.tasker.TaskRun.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** A user's own scene, made in SceneEdit and shown by Show Scene: its Text Edit, Web View and Rectangle at work. */
@RunWith(RobolectricTestRunner.class)
public class UserScenesTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /** Opens the SceneEdit row's properties, types the values into its fields in order (null: left as is) and presses OK. */
  private static boolean edit(SceneEdit se, int row, String... values) {
    ((ListView) se.findViewById(R.id.element_list)).performItemClick(null, row, row);
    // Fields are filled by index, and a null leaves a field as it was; Box therefore skips fields
    // 2 to 5, and only its seventh field takes the task name.
    for (int i = 0; i < values.length; i++) if (values[i] != null) se.fields.get(i).setText(values[i]);
    se.propsDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    // Returns true when OK closed the dialog, meaning the values were accepted.
    return !se.propsDialog.isShowing();
  }

  private static void touch(View v, int action, float x, float y) {
    v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
  }

  /**
   * Jobs: in a scene made in SceneEdit and shown by Show Scene, the text typed into its Text Edit is the
   * element's value, its Web View shows its content, and a stroke across its Rectangle runs its Stroke task.
   */
  @Test
  public void textEditWebViewAndRectangleOfUsersSceneWork() throws Exception {
    ContextStore.releaseSlot(DataSlot.Passive, false);
    // An empty store in AUTO_BACKUP gives SceneEdit a known starting point.
    new ContextStore().saveToFile(app, ContextStore.AUTO_BACKUP);
    SceneEdit se = Robolectric.buildActivity(SceneEdit.class, new Intent(app, SceneEdit.class).putExtra("name", "Mine")).setup().get();
    for (ElementType type : new ElementType[] {ElementType.TEXTEDIT, ElementType.WEB, ElementType.RECT}) {
      se.findViewById(R.id.button_add_element).performClick();
      // The add dialog lists SceneEdit.ADDABLE in order, so the element type's index there is the
      // item to click.
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(java.util.Arrays.asList(SceneEdit.ADDABLE).indexOf(type));
      ShadowLooper.idleMainLooper();
    }
    String html = "<html><body><h1>Hello scene</h1></body></html>";
    // Rows 1 to 3 are the three elements, in the order they were added.
    assertTrue(edit(se, 1, "Field", "0,0,200,40", "start"));
    assertTrue(edit(se, 2, "Page", "0,50,300,150", html));
    assertTrue(edit(se, 3, "Box", "0,210,200,100", null, null, null, null, "Swiped"));
    se.onBackPressed();
    assertTrue(se.isFinishing());
    // applied, as Main does: the store the tasks run from has the scene
    se.store.saveToFile(app, ContextStore.AUTO_BACKUP);
    // Swiped is added to the store load(app) returns after the save, where the Box's stroke finds
    // it by name.
    ContextStore.load(app).addTask(task("Swiped", act(547, "%Stroked", "%stroke_dir %stroke_len", false, false)));

    run(task("Show", act(47, "Mine", DisplayMode.Dialog.ordinal(), 100, 100, 0, false, true)));
    Scene shown = SceneRuntime.getScene("Mine");
    EditText field = (EditText) shown.getElement("Field").getBoundView();
    assertEquals("start", field.getText().toString());
    field.append(" hello world");
    run(task("Test", act(195, "Mine", "Field", 0, "%Typed")));
    assertEquals("start hello world", TaskerVariables.getStoredOrEmpty(app, "%Typed"));

    WebView web = (WebView) shown.getElement("Page").getBoundView();
    assertEquals(html, shadowOf(web).getLastLoadDataWithBaseURL().data);

    View box = shown.getElement("Box").getBoundView();
    // Down at x=20 and up at x=170 on the same y is a rightward stroke of length 170-20=150, hence
    // "right 150".
    touch(box, MotionEvent.ACTION_DOWN, 20, 50);
    touch(box, MotionEvent.ACTION_UP, 170, 50);
    // run(null) queues nothing of its own; it runs the service on the Swiped task that the stroke
    // queued.
    run(null);
    assertEquals("right 150", TaskerVariables.getStoredOrEmpty(app, "%Stroked"));
    SceneRuntime.destroyScene(app, "Mine", false);
  }
}
