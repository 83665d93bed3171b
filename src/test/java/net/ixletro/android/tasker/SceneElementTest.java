/*
 * Drives single scene elements on a Robolectric activity with no running scene. A Recorder stands
 * in for the scene as both the event handler and the listener, keeping each fired event with its
 * variables in parallel lists. Slider and spinner user changes are simulated through the listeners
 * and selections their views register, then read back as ValueSelected or ItemSelected events and
 * as labels. A rectangle's colours are checked after a copy and as pixels of the bitmap it draws,
 * and its touch feedback is checked.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics are needed so that the rectangle's bitmap holds real drawn pixels for the
 * getPixel asserts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneElementTest {

  /** Stands for the scene: listens for every event and records what the elements fire. */
  private static final class Recorder implements ElementEventHandler, ElementListener {
    final List<ElementEvent> events=new ArrayList<ElementEvent>();
    /**
     * Kept index for index with events, so value(i, name) reads the variables of the i-th event.
     */
    final List<TaskVariable[]> vars=new ArrayList<TaskVariable[]>();

    @Override public boolean isListening(ElementEvent event) { return true; }

    @Override public void onElementEvent(Element element,ElementEvent event,TaskVariable[] v) {
      events.add(event);
      vars.add(v);
    }

    /**
     * Scans the variables of one recorded event and returns null when the name is absent.
     */
    String value(int eventIndex,String name) {
      for(TaskVariable t : vars.get(eventIndex)) if(t.name.equals(name)) return t.value;
      return null;
    }
  }

  /**
   * Sets the same size for every orientation, so the layout does not depend on the test's current
   * orientation.
   */
  private static void place(Element e,int width,int height) {
    for(Orientation o : Orientation.values()) {
      e.setWidth(o,width);
      e.setHeight(o,height);
    }
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Job 6: slider and spinner report user changes as events; a rectangle draws its colours. */
  @Test
  public void elementsReportChangesAndRectDraws() {
    Activity activity=Robolectric.buildActivity(Activity.class).setup().get();
    Recorder scene=new Recorder();

    // Slider 10..20 starting at 12: the bar runs 0..10 and sits at 2.
    SliderElement s=new SliderElement();
    s.setInt(2,10);
    s.setInt(3,20);
    s.setInt(4,12);
    // Elements are made from a copy, so the range and the start value must survive copy(true).
    SliderElement slider=(SliderElement)s.copy(true);
    place(slider,150,48);
    slider.makeView(activity,null,0,scene,scene);
    MySeekBar bar=slider.getSeekBar();
    // The bar runs from 0 to max minus min: 20 − 10 = 10, and its start is 12 − 10 = 2.
    assertEquals(10,bar.getMax());
    assertEquals(2,bar.getProgress());
    assertEquals("12",slider.getLabel(activity));

    // The user drags the bar from 2 to 7.
    SeekBar.OnSeekBarChangeListener l=shadowOf((SeekBar)bar).getOnSeekBarChangeListener();
    l.onStartTrackingTouch(bar);
    // The shadow does not move the bar itself, so the test sets the progress and then calls the
    // listener the element registered, in the order a real drag would.
    bar.setProgress(7);
    l.onProgressChanged(bar,7,true);
    l.onStopTrackingTouch(bar);
    // A whole drag yields exactly one event, even though onProgressChanged ran in between.
    assertEquals(Arrays.asList(ElementEvent.ValueSelected),scene.events);
    assertEquals("12",scene.value(0,"%old_val"));
    // The bar position is mapped back by adding the minimum: 7 + 10 = 17.
    assertEquals("17",scene.value(0,"%new_val"));
    assertEquals("17",slider.getLabel(activity));

    // Spinner with three items: the first is selected when shown, without an event.
    SpinnerElement spinner=new SpinnerElement(activity);
    spinner.setItems(Arrays.asList(new ElementItem("red",null,null),new ElementItem("green",null,null),
        new ElementItem("blue",null,null)));
    place(spinner,200,48);
    View v=spinner.makeView(activity,null,0,scene,scene);
    activity.setContentView(v);
    idle();
    assertEquals(3,((Spinner)v).getAdapter().getCount());
    assertEquals("red",spinner.getLabel(activity));
    // The single event is still the slider's, so showing the spinner with its first item selected
    // fired nothing.
    assertEquals(1,scene.events.size());

    // The user opens the spinner and picks "blue". (setSelection(int) is avoided: Robolectric's
    // shadow of it calls the listener itself, besides the real notification.)
    v.performClick();
    ((Spinner)v).setSelection(2,false);
    idle();
    // Spinner selection is delivered through posted messages, so one idle may not be enough.
    idle();
    assertEquals(Arrays.asList(ElementEvent.ValueSelected,ElementEvent.ItemSelected),scene.events);
    // The tap index is 1-based: position 2 gives "3".
    assertEquals("3",scene.value(1,"%tap_index"));
    assertEquals("blue",scene.value(1,"%tap_label"));
    assertEquals(Arrays.asList(3),spinner.getSelectionList());
    assertEquals("blue",spinner.getLabel(activity));

    // A selection from code afterwards is not the user's: no event.
    spinner.selectIndex(0);
    ((Spinner)v).setSelection(0,false);
    idle();
    idle();
    assertEquals(2,scene.events.size());
    assertEquals("red",spinner.getLabel(activity));

    // Rectangle: green fill, red outline; the colours survive a copy through saved state.
    RectShape shape=new RectShape();
    shape.setFillColor(0xFF00FF00);
    shape.setStrokeColor(0xFFFF0000);
    // The colours must survive the copy through saved state that makeView's element goes through.
    RectElement rect=(RectElement)new RectElement(shape).copy(true);
    assertEquals(0xFF00FF00,rect.getRectShape().getFillColor());
    assertEquals(0xFFFF0000,rect.getRectShape().getStrokeColor());
    place(rect,100,60);
    rect.makeView(activity,null,0,scene,scene);
    ImageView iv=(ImageView)rect.getView();
    assertNotNull(iv.getDrawable());
    Bitmap bm=((BitmapDrawable)iv.getDrawable()).getBitmap();
    assertEquals(100,bm.getWidth());
    assertEquals(60,bm.getHeight());
    // The centre pixel (50,30) shows the fill; the left edge at x 0 and the bottom row at y 59
    // show the outline.
    assertEquals(0xFF00FF00,bm.getPixel(50,30));
    assertEquals(0xFFFF0000,bm.getPixel(0,30));
    assertEquals(0xFFFF0000,bm.getPixel(50,59));
  }

  /** A read-only bind disables the slider and parks it at its midpoint, whose value the label shows. */
  @Test
  public void readOnlySliderShowsMidpointDisabled() {
    Activity activity=Robolectric.buildActivity(Activity.class).setup().get();
    Recorder scene=new Recorder();
    SliderElement slider=new SliderElement();
    slider.setInt(2,-10);
    slider.setInt(3,10);
    place(slider,150,48);
    // The third argument 2 is the read-only bind this test names. The range −10..10 gives a bar of
    // 20, so the midpoint is progress 10, whose value is 10 − 10 = 0.
    slider.makeView(activity,null,2,scene,scene);
    MySeekBar bar=slider.getSeekBar();
    assertFalse(bar.isEnabled());
    assertEquals(10,bar.getProgress());
    assertEquals("0",slider.getLabel(activity));
  }

  /** The touch listener dims a pressed rectangle and restores it on release, then reports the tap. */
  @Test
  public void rectPressFeedbackAndClick() {
    Activity activity=Robolectric.buildActivity(Activity.class).setup().get();
    Recorder scene=new Recorder();
    RectElement rect=new RectElement();
    place(rect,40,40);
    ImageView iv=(ImageView)rect.makeView(activity,null,0,scene,scene);
    // Pressing sets the alpha to 0.5, and releasing at a point near the press restores it to 1.0.
    // The release must also deliver the Click event.
    iv.dispatchTouchEvent(android.view.MotionEvent.obtain(0,0,android.view.MotionEvent.ACTION_DOWN,5,5,0));
    assertEquals(0.5f,iv.getAlpha(),0.001f);
    iv.dispatchTouchEvent(android.view.MotionEvent.obtain(0,10,android.view.MotionEvent.ACTION_UP,6,6,0));
    assertEquals(1.0f,iv.getAlpha(),0.001f);
    assertTrue(scene.events.contains(ElementEvent.Click));
  }
}
