/*
 * Exercises scenes end to end under Robolectric. Tasks made with TaskRun's task and act helpers
 * run through ExecuteService: run executes them at once, while start and finish are used when a
 * task must wait on a shown scene. Scenes live in the shared ContextStore and in SceneRuntime,
 * which the tests query for what is created, shown and bound to views. Element events are
 * simulated on bound views, run(null) then runs the tasks they queued, and results are read back
 * as stored globals. One test builds a scene through Main and SceneEdit, and another feeds intents
 * to MonitorService through toMonitor. Tests that leave a scene shown destroy it through
 * SceneRuntime.
 */
package net.ixletro.android.tasker;

import static net.ixletro.android.tasker.TaskRun.act;
import static net.ixletro.android.tasker.TaskRun.finish;
import static net.ixletro.android.tasker.TaskRun.run;
import static net.ixletro.android.tasker.TaskRun.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Scenes shown, changed and removed by tasks' actions, their elements' events running tasks. */
@RunWith(RobolectricTestRunner.class)
public class ScenesTest {

  /**
   * The Robolectric application shared by the services, stores and globals used in every test.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  /** Queues the task as the monitor does and starts the service; the main looper is idled until cond holds (null: the queue is done). */
  private ServiceController<ExecuteService> start(BundleVarStore t, String shownScene) throws Exception {
    // A null task only starts the service, without queuing anything.
    if (t != null) ExecuteService.runTask(app, t, 0, -1, -1, null, null);
    ServiceController<ExecuteService> c = Robolectric.buildService(ExecuteService.class).create().startCommand(0, 1);
    // The ten-second deadline bounds the wait, so a scene that never shows fails the assert below
    // instead of hanging the test.
    long end = System.currentTimeMillis() + 10000;
    // With no scene name the loop waits for the service to stop running; otherwise it waits until
    // that scene is shown.
    while ((shownScene == null ? ExecuteService.isRunning() : !SceneRuntime.isShown(shownScene)) && System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(2);
    }
    // One more idle after the loop flushes work posted while the condition was turning true.
    ShadowLooper.idleMainLooper();
    if (shownScene != null) assertTrue(shownScene + " not shown", SceneRuntime.isShown(shownScene));
    return c;
  }

  /**
   * Sets the same position and size for every orientation, so the placement does not depend on the
   * test's orientation.
   */
  private static void place(Element e, int x, int y, int w, int h) {
    for (Orientation o : Orientation.values()) {
      e.setX(o, x);
      e.setY(o, y);
      e.setWidth(o, w);
      e.setHeight(o, h);
    }
  }

  private String global(String name) {
    // An unset variable reads as the empty string, which is what the "did not run" asserts compare
    // against.
    return TaskerVariables.getStoredOrEmpty(app, name);
  }

  /** Jobs: Show Scene shows a stored scene; its button, slider and spinner run their tasks; Hide and Destroy remove it. */
  @Test
  public void showSceneRunsElementTasksThenHideAndDestroy() throws Exception {
    Scene sc = new Scene("Panel");
    for (Orientation o : Orientation.values()) sc.setSize(o, 400, 300);
    ButtonElement button = new ButtonElement("Go");
    button.setText("Go!");
    // Events are linked to tasks by name, and the tasks are resolved from the store when the event
    // fires.
    button.setEventTask(ElementEvent.Click, "Tap");
    place(button, 10, 10, 120, 48);
    TextElement text = new TextElement("Info");
    text.setText("hello");
    place(text, 10, 70, 200, 40);
    SliderElement slider = new SliderElement();
    slider.setString(0, "Level");
    // Only the maximum is set, so the slider keeps its default minimum and its reported value
    // equals the bar position.
    slider.setInt(3, 10);
    slider.setEventTask(ElementEvent.ValueSelected, "Slide");
    place(slider, 10, 120, 200, 48);
    SpinnerElement spinner = new SpinnerElement(app);
    spinner.setString(0, "Colour");
    spinner.setItems(Arrays.asList(new ElementItem("red", null, null), new ElementItem("green", null, null),
        new ElementItem("blue", null, null)));
    spinner.setEventTask(ElementEvent.ItemSelected, "Pick");
    place(spinner, 10, 180, 200, 48);
    for (Element e : new Element[] {button, text, slider, spinner}) sc.addElement(e);
    ContextStore store = ContextStore.get(app);
    store.addScene(sc);
    // Each handler task writes into a global a text built from the event's variables
    // (%element_name, %new_val, %tap_index and %tap_label), which the asserts read back.
    store.addTask(task("Tap", act(547, "%Tapped", "yes %element_name", false, false)));
    store.addTask(task("Slide", act(547, "%Level", "%new_val", false, false)));
    store.addTask(task("Pick", act(547, "%Picked", "%tap_index %tap_label", false, false)));

    // Show Scene as a dialog, centred
    run(task("Show", act(47, "Panel", DisplayMode.Dialog.ordinal(), 100, 100, 0, false, true)));
    assertTrue(SceneRuntime.isShown("Panel"));
    Dialog d = ShadowDialog.getLatestDialog();
    assertTrue(d.isShowing());
    Scene shown = SceneRuntime.getScene("Panel");
    TextView info = (TextView) shown.getElement("Info").getBoundView();
    assertEquals("hello", info.getText().toString());
    // Elements are added directly to the scene view, so the text view's parent is that view; there
    // are four elements, giving four children.
    assertSame(SceneRuntime.getSceneView("Panel"), info.getParent());
    assertTrue(info.isShown());
    assertEquals(4, ((android.view.ViewGroup) SceneRuntime.getSceneView("Panel")).getChildCount());

    // tap the button
    View b = shown.getElement("Go").getBoundView();
    assertEquals("Go!", ((TextView) b).getText().toString());
    assertTrue(b.performClick());
    // The click only queues the Tap task, so run(null) must execute the queue before the global
    // can be read.
    run(null);
    // %element_name is the element's name "Go", not its text "Go!".
    assertEquals("yes Go", global("%Tapped"));

    // drag the slider to 7
    SeekBar bar = (SeekBar) shown.getElement("Level").getBoundView();
    SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
    l.onStartTrackingTouch(bar);
    bar.setProgress(7);
    l.onProgressChanged(bar, 7, true);
    l.onStopTrackingTouch(bar);
    run(null);
    // With a minimum of 0, progress 7 is reported as "7".
    assertEquals("7", global("%Level"));

    // pick "blue"
    Spinner sp = (Spinner) shown.getElement("Colour").getBoundView();
    // Idling before the click lets the spinner's initial selection settle, so it is not taken as
    // the user's pick.
    ShadowLooper.idleMainLooper();
    sp.performClick();
    sp.setSelection(2, false);
    ShadowLooper.idleMainLooper();
    // Selection messages are posted, so two idles are needed before the event and its task are
    // queued.
    ShadowLooper.idleMainLooper();
    run(null);
    // The 1-based tap index of "blue" is 3.
    assertEquals("3 blue", global("%Picked"));

    // Element Value puts the spinner on "green" on screen, without running its task
    run(task("Value", act(50, "Panel", "Colour", "2")));
    ShadowLooper.idleMainLooper();
    // The action's "2" is 1-based and lands on position 1, "green".
    assertEquals(1, sp.getSelectedItemPosition());
    assertEquals("green", shown.getElement("Colour").getLabel(app));
    run(null);
    // Running the queue leaves %Picked unchanged, which shows that a value set by an action queued
    // no ItemSelected task.
    assertEquals("3 blue", global("%Picked"));

    // a slider a task adds moves at once
    run(task("Add", act(69, "Panel", ElementType.SLIDER.ordinal(), true, "")));
    // A slider added by a task gets the generated name Slider1.
    SeekBar added = (SeekBar) shown.getElement("Slider1").getBoundView();
    l = shadowOf(added).getOnSeekBarChangeListener();
    l.onStartTrackingTouch(added);
    added.setProgress(30);
    l.onProgressChanged(added, 30, true);
    l.onStopTrackingTouch(added);
    assertEquals(30, added.getProgress());
    // The label follows the new position at once, with no task run in between.
    assertEquals("30", shown.getElement("Slider1").getLabel(app));

    // a task changes an element's text, then hides the scene: created, not shown
    run(task("Change", act(51, "Panel", "Info", 0, "bye"), act(69, "Panel", ElementType.TEXT.ordinal(), true, "new"),
        act(195, "Panel", "Text1", 0, "%Made"), act(48, "Panel", 0)));
    assertEquals("bye", info.getText().toString());
    assertEquals("new", global("%Made"));
    // Six children: the four original elements, Slider1 and Text1.
    assertEquals(6, ((android.view.ViewGroup) SceneRuntime.getScene("Panel").getElement("Text1").getBoundView().getParent()).getChildCount());
    assertFalse(d.isShowing());
    assertFalse(SceneRuntime.isShown("Panel"));
    assertTrue(SceneRuntime.isCreated("Panel"));
    // Changes made to the runtime scene are not written back: the stored scene's Info still reads
    // "hello".
    assertEquals("hello", store.getScene("Panel").getElement("Info").getLabel(app));

    // shown again, then destroyed; an element action on it then fails the task
    run(task("Again", act(47, "Panel", DisplayMode.Overlay.ordinal(), 0, 0, 0, false, true)));
    Dialog again = ShadowDialog.getLatestDialog();
    assertTrue(again.isShowing());
    // After the scene is destroyed, the element action on it fails the task. The action before it
    // has run (%After), and the one after it never runs (%Last stays empty).
    run(task("Gone", act(49, "Panel"), act(547, "%After", "ran", false, false), act(51, "Panel", "Info", 0, "x"),
        act(547, "%Last", "ran", false, false)));
    assertFalse(again.isShowing());
    assertFalse(SceneRuntime.isCreated("Panel"));
    assertEquals("ran", global("%After"));
    assertEquals("", global("%Last"));
  }

  /** Jobs: the Popup, Menu and Query actions show their built-in scenes with the given text and items; the task waits for them. */
  @Test
  public void popupMenuAndQueryShowBuiltInScenes() throws Exception {
    // start returns once Popup is shown, while the task is still blocked at the popup action, so
    // %Popped is still empty.
    ServiceController<ExecuteService> c = start(task("Pop", act(547, "%who", "world", false, false),
        act(550, "Hello", "Hi %who", "", "Popup", 5, true), act(547, "%Popped", "done", false, false)), "Popup");
    Scene popup = SceneRuntime.getScene("Popup");
    assertEquals("Hi world", ((TextView) popup.getElement("Text1").getBoundView()).getText().toString());
    assertEquals("Hello", ((TextView) popup.getElement("Title").getBoundView()).getText().toString());
    assertEquals("", global("%Popped"));
    // Tapping the popup's text closes it; after finish the rest of the task has run and the
    // built-in scene is gone.
    popup.getElement("Text1").getBoundView().performClick();
    finish(c);
    assertEquals("done", global("%Popped"));
    assertFalse(SceneRuntime.isCreated("Popup"));

    Action menu = act(551, "Pick one", "", "Menu", 30, true);
    // Each menu item carries its own action, which runs when that item is picked.
    menu.setMenuItems(Arrays.asList(new ElementItem("One", null, act(547, "%Chosen", "one", false, false)),
        new ElementItem("Two", null, act(547, "%Chosen", "two", false, false))));
    c = start(task("Menu", menu), "Menu");
    ListView list = (ListView) SceneRuntime.getScene("Menu").getElement("Menu").getBoundView();
    assertEquals(2, list.getAdapter().getCount());
    // Position 1 is the second item, "Two".
    list.performItemClick(null, 1, 1);
    finish(c);
    assertEquals("two", global("%Chosen"));
    assertFalse(SceneRuntime.isCreated("Menu"));

    // Query: typed text, confirmed by a tap on the footer, goes into the variable
    c = start(task("Ask", act(595, "Name?", "%Answer", 0, "", "", "Variable Query", 40, true)), "Variable Query");
    Scene q = SceneRuntime.getScene("Variable Query");
    ((TextView) q.getElement("TextEdit1").getBoundView()).setText("Ann");
    // The footer tap confirms the query; the typed text becomes the variable's value when the task
    // goes on.
    q.getElement("Footer").getBoundView().performClick();
    finish(c);
    assertEquals("Ann", global("%Answer"));
  }

  /** Jobs: Element Border strokes an element's background (a rectangle keeps the colour), Web Control drives the web view; Map Control fails the task. */
  @Test
  public void borderAndWebControlChangeShownElementsAndMapControlFails() throws Exception {
    Scene sc = new Scene("Web");
    for (Orientation o : Orientation.values()) sc.setSize(o, 400, 300);
    TextElement box = new TextElement("Box");
    place(box, 0, 0, 100, 40);
    RectElement rect = new RectElement();
    rect.setString(0, "Rect");
    place(rect, 0, 50, 100, 40);
    WebElement web = new WebElement("Page");
    place(web, 0, 100, 400, 200);
    for (Element e : new Element[] {box, rect, web}) sc.addElement(e);
    ContextStore.get(app).addScene(sc);
    // The loopback address with port 1 is only recorded by the shadow web view, never fetched; the
    // suffixes a and b tell the two loads apart.
    String url = "http://127.0.0.1:1/";
    run(task("Drive", act(47, "Web", DisplayMode.Dialog.ordinal(), 100, 100, 0, false, true), act(56, "Web", "Box", 4, "ff0000"),
        act(56, "Web", "Rect", 2, "#00ff00"), act(53, "Web", "Page", 4, url + "a"), act(53, "Web", "Page", 4, url + "b")));
    Scene shown = SceneRuntime.getScene("Web");
    android.webkit.WebView wv = (android.webkit.WebView) shown.getElement("Page").getBoundView();
    // Without this the shadow reports that there is no history, and the back step could not go
    // back.
    shadowOf(wv).setCanGoBack(true);
    // The first two page steps are counted below as one back and one reload. The map step fails
    // the task, which leaves %Mapped empty.
    run(task("Back", act(53, "Web", "Page", 0), act(53, "Web", "Page", 2), act(64, "Web", "Page", 0, "1,2"),
        act(547, "%Mapped", "yes", false, false)));
    android.graphics.drawable.Drawable bg = shown.getElement("Box").getBoundView().getBackground();
    float density = app.getResources().getDisplayMetrics().density;
    // The width is given in dp and applied in pixels: at a density of 1.0, 4 dp is 4 px.
    assertEquals(Math.round(4 * density), shadowOf((android.graphics.drawable.GradientDrawable) bg).getStrokeWidth());
    assertEquals(0xffff0000, shadowOf((android.graphics.drawable.GradientDrawable) bg).getStrokeColor());
    RectElement r = (RectElement) shown.getElement("Rect");
    // A rectangle takes the border colour into its own shape's stroke colour, not into a view
    // background.
    assertEquals(0xff00ff00, r.getInt(7));
    assertEquals(0xff00ff00, r.getRectShape().getStrokeColor());
    assertEquals(url + "b", shadowOf(wv).getLastLoadedUrl());
    assertEquals(1, shadowOf(wv).getGoBackInvocations());
    assertEquals(1, shadowOf(wv).getReloadInvocations());
    assertEquals("", global("%Mapped"));
    // Destroying the scene keeps it from staying shown into later tests, since SceneRuntime is
    // shared.
    SceneRuntime.destroyScene(app, "Web", false);
  }

  /** Opens the SceneEdit row's properties, types the values into its fields in order and presses OK; whether it closed. */
  private static boolean edit(SceneEdit se, int row, String... values) {
    ((ListView) se.findViewById(R.id.element_list)).performItemClick(null, row, row);
    // Clicking a row opens that element's properties dialog, which ok then fills and confirms.
    return ok(se, values);
  }

  /** Types the values into the open properties' fields in order (null: left as is) and presses OK; whether it closed. */
  private static boolean ok(SceneEdit se, String... values) {
    // Fields are typed by index, so values must follow the dialog's field order; null keeps a
    // field's current text.
    for (int i = 0; i < values.length; i++) if (values[i] != null) se.fields.get(i).setText(values[i]);
    se.propsDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    // A refused value leaves the dialog open, so false here means the input was rejected.
    return !se.propsDialog.isShowing();
  }

  /**
   * Jobs: in SceneEdit from Main, one element of each type is added and its properties set, with the scene's size,
   * display mode, theme, title and background, and a key filter; saved, the scene is listed and reopens as it was;
   * shown from a task it has its size, title and background, and its filter's key runs the filter's task.
   */
  @Test
  public void sceneMadeInSceneEditIsListedReopenedAndShown() throws Exception {
    // Clears the passive slot and the stored log, so nothing left by earlier tests reaches Main.
    ContextStore.releaseSlot(DataSlot.Passive, false);
    Logger.clearStoredLog();
    ContextStore s = new ContextStore();
    s.addProject(new Project("A"));
    // A store with one project is saved as the auto backup for Main to load when it starts.
    s.saveToFile(app, ContextStore.AUTO_BACKUP);
    AppUtil.getStatePrefs(app).edit().putBoolean("dscl", true).commit();
    Main main = Robolectric.buildActivity(Main.class,
        app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    ShadowLooper.idleMainLooper();
    // Main's data is put in the passive slot so that SceneEdit and the apply step work on the same
    // store.
    ContextStore.setSlot(DataSlot.Passive, main.data);

    // Choosing a name for a new scene must start SceneEdit for a result with request code 11.
    new EntityPickListener(main, EntityType.Scene, main.findViewById(R.id.button_add), -1, null).onNameChosen("Panel");
    ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(SceneEdit.class.getName(), r.intent.getComponent().getClassName());
    assertEquals(11, r.requestCode);
    SceneEdit se = Robolectric.buildActivity(SceneEdit.class, r.intent).setup().get();
    // Adds one element of each addable type, choosing item i in the type dialog each time.
    for (int i = 0; i < SceneEdit.ADDABLE.length; i++) {
      se.findViewById(R.id.button_add_element).performClick();
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
      ShadowLooper.idleMainLooper();
    }
    // rows: the scene's properties, its key filter, then Button, Text, Text Edit, Image, Menu, Web, Rectangle, Slider, Spinner
    ListView rows = (ListView) se.findViewById(R.id.element_list);
    // Eleven rows: the scene's properties, its key filter and nine elements; the canvas holds only
    // the nine element views.
    assertEquals(11, rows.getAdapter().getCount());
    assertEquals(9, ((android.view.ViewGroup) se.findViewById(R.id.scene_canvas)).getChildCount());

    // the scene: 300x200 as an Activity, dark, titled, blue (a size of 0 is refused); its key filter consumes
    // volume_up and back and runs Keyed; each element's own properties; bad colours and ranges are refused
    assertFalse(edit(se, 0, "0,200"));
    se.choices.get(0).setSelection(DisplayMode.Activity.ordinal());
    se.choices.get(1).setSelection(ElementTheme.Dark.ordinal());
    assertTrue(ok(se, "300,200", "Hello", "#FF0000FF"));
    rows.performItemClick(null, 1, 1);
    se.consume.setChecked(true);
    // Keys are separated by '/'; Keyed is the task the filter runs.
    assertTrue(ok(se, "volume_up/back", "Keyed"));
    // Row 2 is the Button: its name is kept, then come its place, text and colour, one field left
    // as is, and its Tap task.
    assertTrue(edit(se, 2, null, "0,0,100,40", "Go!", "#FF888888", null, "Tap"));
    assertTrue(edit(se, 5, null, null, "cust_scrubber_normal"));
    assertTrue(edit(se, 6, null, null, "one, two"));
    assertTrue(edit(se, 7, null, null, "<b>hi</b>"));
    // The Rectangle refuses "nope" as a colour and stays open; the next ok fills both colours into
    // the same dialog.
    assertFalse(edit(se, 8, null, null, null, "nope"));
    assertTrue(ok(se, null, null, "#FF00FF00", "#FFFF0000"));
    // the slider's properties: a range, a place, and its task; a bad range is refused
    assertFalse(edit(se, 9, "Level", "10,150,150,48", "5,1", "Slide"));
    assertTrue(ok(se, null, null, "0,50"));
    assertTrue(edit(se, 10, null, null, "red,green"));

    // Pressing Back saves and finishes SceneEdit; Robolectric does not pass the result on by
    // itself, so it is handed to Main.
    se.onBackPressed();
    ShadowLooper.idleMainLooper();
    assertTrue(se.isFinishing());
    shadowOf(main).receiveResult(r.intent, shadowOf(se).getResultCode(), shadowOf(se).getResultIntent());
    ShadowLooper.idleMainLooper();
    Scene saved = main.data.getScene("Panel");
    assertNotNull(saved);
    assertTrue(main.data.getProject(0, "t").containsScene("Panel"));
    Element level = saved.getElement("Level");
    assertEquals(50, level.getInt(3));
    // The y of 150 comes from the refused first edit, which shows that the typed fields survived
    // until the accepted ok.
    assertEquals(150, level.getY(Orientation.Land));
    assertEquals("Slide", level.getEventTask(ElementEvent.ValueSelected));

    // reopened from Main's scene list, it is as it was saved
    main.getActionBar().selectTab(main.getActionBar().getTabAt(EntityType.Scene.ordinal()));
    ShadowLooper.idleMainLooper();
    // Finds the scene's row by name, since its position in the list is not fixed.
    int row = -1;
    for (int i = 0; i < main.sceneAdapter.getCount(); i++)
      if (((Scene) main.sceneAdapter.getItem(i)).getName().equals("Panel")) row = i;
    assertTrue("in the scene list", row >= 0);
    main.currentList().performItemClick(null, row, row);
    SceneEdit again = Robolectric.buildActivity(SceneEdit.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    ListView rows2 = (ListView) again.findViewById(R.id.element_list);
    assertEquals(11, rows2.getAdapter().getCount());
    rows2.performItemClick(null, 0, 0);
    assertEquals("300,200", again.fields.get(0).getText().toString());
    assertEquals("Hello", again.fields.get(1).getText().toString());
    assertEquals(DisplayMode.Activity.ordinal(), again.choices.get(0).getSelectedItemPosition());
    assertEquals(ElementTheme.Dark.ordinal(), again.choices.get(1).getSelectedItemPosition());
    again.propsDialog.dismiss();
    rows2.performItemClick(null, 1, 1);
    assertEquals("volume_up/back", again.fields.get(0).getText().toString());
    assertTrue(again.consume.isChecked());
    assertEquals("Keyed", again.fields.get(1).getText().toString());
    again.propsDialog.dismiss();
    // Each pair is a row and the field index that holds the value to check; want is indexed by row
    // − 5, so row 8's field 3 is the rectangle's "#FFFF0000".
    for (int[] rw : new int[][] {{5, 2}, {6, 2}, {7, 2}, {8, 3}}) {
      rows2.performItemClick(null, rw[0], rw[0]);
      String[] want = {"cust_scrubber_normal", "one, two", "<b>hi</b>", "#FFFF0000"};
      assertEquals(want[rw[0] - 5], again.fields.get(rw[1]).getText().toString());
      again.propsDialog.dismiss();
    }

    // applied in Main, the monitor's store has it; shown from a task: its title and background; its filter's keys
    // run Keyed and are consumed (Back doesn't end the scene), other keys aren't
    main.data.addTask(task("Keyed", act(547, "%Keyed", "%key_code", false, false)));
    // Home in Main applies the data; load then reads it back into the store that tasks and scenes
    // use.
    shadowOf(main).clickMenuItem(android.R.id.home);
    ShadowLooper.idleMainLooper();
    ContextStore.load(app);
    run(task("Show", act(47, "Panel", DisplayMode.Dialog.ordinal(), 100, 100, 0, false, true)));
    android.view.WindowManager.LayoutParams lp = ShadowDialog.getLatestDialog().getWindow().getAttributes();
    // Shown as a dialog, the window takes the scene's 300×200 size.
    assertEquals("300x200", lp.width + "x" + lp.height);
    run(task("Show", act(47, "Panel", DisplayMode.Activity.ordinal(), 100, 100, 0, false, true)));
    Dialog d = ShadowDialog.getLatestDialog();
    assertTrue(d.isShowing());
    assertEquals("Hello", String.valueOf(d.getWindow().getAttributes().getTitle()));
    assertEquals(0xFF0000FF, ((android.graphics.drawable.ColorDrawable) SceneRuntime.getSceneView("Panel").getBackground()).getColor());
    View decor = d.getWindow().getDecorView();
    // A key that is not in the filter is not consumed, so dispatch returns false and Keyed does
    // not run.
    assertFalse(decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    run(null);
    assertEquals("", global("%Keyed"));
    decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    run(null);
    // Back is in the filter, so it runs Keyed with %key_code, and the scene stays shown.
    assertEquals(String.valueOf(KeyEvent.KEYCODE_BACK), global("%Keyed"));
    assertTrue(SceneRuntime.isShown("Panel"));
    decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    run(null);
    assertEquals(String.valueOf(KeyEvent.KEYCODE_VOLUME_UP), global("%Keyed"));
    SceneRuntime.destroyScene(app, "Panel", false);
  }

  /** Hands every start the app sent to the monitor, as Android does (the first creates it); the monitor. */
  private ServiceController<MonitorService> toMonitor(ServiceController<MonitorService> m) {
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      // Only starts aimed at the monitor are handled; the rest are skipped.
      if (!MonitorService.class.getName().equals(i.getComponent().getClassName())) continue;
      // The first matching intent creates the service, and every matching intent, that first one
      // included, is delivered as a start command.
      if (m == null) m = Robolectric.buildService(MonitorService.class, i).create();
      m.withIntent(i).startCommand(0, 2);
      ShadowLooper.idleMainLooper();
    }
    return m;
  }

  /**
   * Jobs: the monitor's show-scene request shows a scene in its own mode; a shown text "Level is %LEVEL" follows
   * %LEVEL when a task sets it; the monitor's element event and dismiss requests reach the scene.
   */
  @Test
  public void shownTextFollowsVariableThroughMonitor() throws Exception {
    MonitorService.setMonitorEnabled(app, true);
    Scene sc = new Scene("Meter");
    for (Orientation o : Orientation.values()) sc.setSize(o, 300, 100);
    PropertiesElement props = new PropertiesElement("Meter");
    // The properties element sets the scene's display mode, so the monitor's show request uses
    // overlay without being told.
    props.setDisplayMode(DisplayMode.Overlay.ordinal());
    sc.addElement(props);
    TextElement text = new TextElement("Level");
    text.setText("Level is %LEVEL");
    text.setEventTask(ElementEvent.Click, "Poke");
    place(text, 0, 0, 300, 40);
    // Landscape gets its own x, which is checked after the rotation.
    text.setX(Orientation.Land, 50);
    sc.addElement(text);
    ContextStore.get(app).addScene(sc);
    ContextStore.get(app).addTask(task("Poke", act(547, "%Poked", "%element_name", false, false)));
    // Saved so that the monitor, once started, loads this scene and task.
    ContextStore.get(app).saveToFile(app, ContextStore.AUTO_BACKUP);
    MonitorService.sendStartRequest(app);
    ServiceController<MonitorService> m = toMonitor(null);

    // The monitor's show request carries the scene name as the intent's data.
    Intent show = new Intent("net.ixletro.android.tasker.SS", Uri.parse("Meter"));
    show.setClass(app, MonitorService.class);
    app.startService(show);
    m = toMonitor(m);
    assertTrue(SceneRuntime.isShown("Meter"));
    Dialog d = ShadowDialog.getLatestDialog();
    // Overlay windows are shown non-touch-modal, so touches outside them pass through.
    assertTrue((d.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0);
    TextView tv = (TextView) SceneRuntime.getScene("Meter").getElement("Level").getBoundView();
    assertFalse(tv.getText().toString().contains("42"));

    run(task("Set", act(547, "%LEVEL", "42", false, false)));
    // Setting the variable starts the monitor, which must be fed that start before the text
    // updates.
    toMonitor(m);
    assertEquals("Level is 42", tv.getText().toString());

    // turned to landscape, the scene is laid out again for it
    RuntimeEnvironment.setQualifiers("+land");
    m.get().onConfigurationChanged(app.getResources().getConfiguration());
    tv = (TextView) SceneRuntime.getScene("Meter").getElement("Level").getBoundView();
    // Re-laid out for landscape, the text takes its landscape x of 50 as its left margin.
    assertEquals(50, ((android.widget.FrameLayout.LayoutParams) tv.getLayoutParams()).leftMargin);
    assertEquals("Level is 42", tv.getText().toString());
    assertFalse(d.isShowing());
    // The old dialog was closed and a new one was shown for the new layout; later checks use the
    // new one.
    d = ShadowDialog.getLatestDialog();

    Intent tap = new Intent("net.ixletro.android.tasker.CE", Uri.parse("Meter")).putExtra("element", "Level");
    // The element event request names the element in the "element" extra, and its Click task is
    // queued for run(null).
    app.startService(tap.setClass(app, MonitorService.class));
    toMonitor(m);
    run(null);
    assertEquals("Level", global("%Poked"));

    // when the monitor starts again, the overlay whose window went is shown again
    d.hide();
    m.destroy();
    m = Robolectric.buildService(MonitorService.class).create();
    // The dialog is hidden and the monitor recreated; creating the monitor shows the scene view
    // again.
    assertTrue(SceneRuntime.getSceneView("Meter").isShown());
    d = ShadowDialog.getLatestDialog();

    // The dismiss request destroys the scene and closes its window.
    app.startService(new Intent("net.ixletro.android.tasker.DE", Uri.parse("Meter")).setClass(app, MonitorService.class));
    toMonitor(m);
    assertFalse(SceneRuntime.isCreated("Meter"));
    assertFalse(d.isShowing());
    m.destroy();
  }

  /** Job: a task waiting for its scene (Continue Task Immediately off) goes on once the scene's own button task destroys it. */
  @Test
  public void taskWaitingForItsSceneGoesOnWhenItsButtonDestroysIt() throws Exception {
    Scene sc = new Scene("Asker");
    for (Orientation o : Orientation.values()) sc.setSize(o, 300, 200);
    ButtonElement close = new ButtonElement("CloseBtn");
    close.setText("Close");
    close.setEventTask(ElementEvent.Click, "CloseIt");
    place(close, 10, 10, 120, 48);
    sc.addElement(close);
    ContextStore store = ContextStore.get(app);
    store.addScene(sc);
    store.addTask(task("CloseIt", act(49, "Asker")));
    // The last argument, false here and true elsewhere, makes the task wait for the scene, so
    // start returns while the task is blocked.
    ServiceController<ExecuteService> c = start(task("Ask", act(47, "Asker", DisplayMode.Dialog.ordinal(), 100, 100, 0, false, false),
        act(547, "%ANSWER", "done", false, false)), "Asker");
    // The button click queues CloseIt, whose action destroys the scene that Ask is waiting on.
    assertTrue(SceneRuntime.getScene("Asker").getElement("CloseBtn").getBoundView().performClick());
    ShadowLooper.idleMainLooper();
    // A second start command makes the service take up the queued CloseIt; after finish the scene
    // is gone and Ask has set %ANSWER.
    c.startCommand(0, 2);
    finish(c);
    assertFalse(SceneRuntime.isCreated("Asker"));
    assertEquals("done", global("%ANSWER"));
  }
}
