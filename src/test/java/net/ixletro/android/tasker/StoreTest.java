/*
 * Round-trip tests for the saved data. A ContextStore with one profile and one task is written to
 * an XML file and read back, then compared twice: as a whole through toXml, and field by field. A
 * truncated file is then given to both loaders to show that each rejects it. A second test drives
 * ElementState directly: it puts one value of each kind, parses the XML back and checks each kind,
 * each value and an identical re-serialization. It then hand-writes bundles with an unknown tag
 * and a non-numeric int to show that fromXml refuses them.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

  /**
   * Builds the raw Set that the DayCondition setters are given and that its getters are compared
   * against; duplicates collapse, so ints(1,1) equals ints(1).
   */
  private static Set ints(Integer... values) { return new HashSet(Arrays.asList(values)); }

  /** Job 5: a profile with a Day context and a task with actions go to an XML file and come back the same; a damaged file is refused. */
  @Test
  public void profileAndTaskRoundTripThroughXmlFileAndDamagedFileIsRefused() throws Exception {
    Context ctx=RuntimeEnvironment.getApplication();

    BundleVarStore task=ContextStore.createTask();
    task.setName("Note it");
    task.setPriority(6);
    Action set=new Action(547);
    set.setArg(0,"%NOTE");
    // Angle brackets, an ampersand, double quotes and a newline share one argument, so the later
    // equality check fails if the XML writer or reader loses any of them.
    set.setArg(1,"left <home> & \"went\"\nout");
    set.setArg(2,true);
    task.addAction(set);
    Action clear=new Action(549);
    clear.setArg(0,"%OLD");
    clear.setOn(false);
    task.addAction(clear);

    ContextStore store=new ContextStore();
    int taskId=store.addTask(task);

    DayCondition day=new DayCondition();
    // Months, weekdays and days of the month, in the order the getters at the end check them:
    // getMonths, getWeekdays, getMonthDays.
    day.setDays(ints(0,11),ints(2,3,4,5,6),ints(1,15));
    ContextData profile=new ContextData(3);
    profile.setName("Workdays");
    profile.setContext(2,day);
    // Only task slot 0 is filled, which is why hasTask(1) must be false after the load.
    profile.setTaskId(0,taskId);
    profile.setPriority(7);
    profile.setCooldown(90);
    store.addProfile(profile);

    store.saveToFile(ctx,"userbackup.xml");
    ContextStore back=ContextStore.loadFromFile(ctx,"userbackup.xml");

    // Comparing the two stores' XML covers every field at once; the asserts that follow check the
    // key fields by name.
    assertEquals(store.toXml(),back.toXml());

    ContextData p=back.getProfile(3);
    assertEquals("Workdays",p.getName());
    assertEquals(7,p.getPriority());
    assertEquals(90,p.getCooldown());
    assertEquals(taskId,p.getTaskId(0));
    assertFalse(p.hasTask(1));
    assertEquals(1,p.getSubContextCount());
    assertEquals(2,p.getSubContextType(0));
    DayCondition d=(DayCondition)p.getContext(2);
    assertEquals(ints(0,11),d.getMonths());
    assertEquals(ints(2,3,4,5,6),d.getWeekdays());
    assertEquals(ints(1,15),d.getMonthDays());

    BundleVarStore t=back.getTaskByName("Note it");
    assertEquals(6,t.getPriority());
    assertEquals(2,t.getActionCount());
    Action a=t.getAction(0);
    assertEquals(547,a.getCode());
    assertEquals(set.getArgCount(),a.getArgCount());
    assertEquals("%NOTE",a.getStringArg(0).getValue());
    assertEquals("left <home> & \"went\"\nout",a.getStringArg(1).getValue());
    assertTrue(a.getBoolArg(2).getValue());
    // The loaded action answers with the name of its task, though only the task itself was given a
    // name.
    assertEquals("Note it",a.getTaskName());
    assertEquals(549,t.getAction(1).getCode());
    assertEquals("%OLD",t.getAction(1).getStringArg(0).getValue());
    // the switched-off action stays off through the file
    assertTrue(t.getAction(1).serialize(0).getBoolean("off"));

    // a file cut short is refused
    String xml=store.toXml();
    // Half of a valid document is written under the AUTO_BACKUP name because that is the file
    // load(ctx) below is expected to fail on.
    FileOutputStream out=new FileOutputStream(ctx.getFileStreamPath(ContextStore.AUTO_BACKUP));
    out.write(xml.substring(0,xml.length()/2).getBytes("UTF-8"));
    out.close();
    try {
      ContextStore.loadFromFile(ctx,ContextStore.AUTO_BACKUP);
      fail("damaged file loaded");
    } catch(DataLoadException expected) {
    }
    // the monitor's load reports it as a config read failure
    try {
      // load(ctx) does not let the DataLoadException through; it arrives as the cause of a
      // ConfigReadException.
      ContextStore.load(ctx);
      fail("damaged file loaded");
    } catch(ConfigReadException expected) {
      assertTrue(expected.getCause() instanceof DataLoadException);
    }
  }

  /** Every kind of value the callers put keeps its kind and value through XML, including empty and null ones. */
  @Test
  public void elementStateXmlKeepsEachValueKind() {
    ElementState inner=new ElementState("Inner",3);
    inner.putString("s","a<b>&c");
    ElementState s=new ElementState("Outer",2);
    s.putInt("i",-7);
    s.putLong("l",1L<<40);
    s.putBoolean("b",true);
    s.putBoolean("f",false);
    s.putIntArray("ia",new int[] {3,-1,0});
    s.putIntArray("empty",new int[0]);
    s.putString("blank","");
    // A null string is kept as a present key: has returns true for it and getString gives back
    // null, not an empty string.
    s.putString("none",null);
    s.putState("n",inner);

    ElementState r=ElementState.fromXml(s.toXml());
    r.checkVersion("Outer",2);
    assertEquals(-7,r.getInt("i"));
    assertEquals(1L<<40,r.getLong("l"));
    assertTrue(r.getBoolean("b"));
    assertTrue(r.has("f"));
    assertFalse(r.getBoolean("f"));
    assertArrayEquals(new int[] {3,-1,0},r.getIntArray("ia"));
    assertArrayEquals(new int[0],r.getIntArray("empty"));
    assertEquals("",r.getString("blank"));
    assertTrue(r.has("none"));
    assertNull(r.getString("none"));
    ElementState n=r.getState("n");
    assertEquals("Inner",n.getTypeName());
    assertEquals(3,n.getVersion());
    assertEquals("a<b>&c",n.getString("s"));
    // Re-serializing the parsed state gives the same text, so the writer's output is stable across
    // a round trip.
    assertEquals(s.toXml(),r.toXml());

    // a value of a kind the writer never makes, and a number that isn't one, are refused
    try {
      // Each hand-written bundle carries the _type entry plus one bad element: first an unknown
      // tag q, then an int tag holding a word.
      ElementState.fromXml("<bundle><s k=\"_type\">X</s><q k=\"x\">1</q></bundle>");
      fail("unknown kind loaded");
    } catch(DataLoadException expected) {
    }
    try {
      ElementState.fromXml("<bundle><s k=\"_type\">X</s><i k=\"x\">one</i></bundle>");
      fail("bad number loaded");
    } catch(DataLoadException expected) {
    }
  }
}
