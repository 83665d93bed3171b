/*
 * Robolectric tests that drive TaskerVariables, Condition and ConditionList against the test
 * Application. They check results three ways: by reading values back, by scanning the broadcasts
 * the shadow recorded, and by reading the variable preferences file. Globals live in the
 * preferences returned by getVarPrefs, and locals live in a Bundle the caller passes as the last
 * argument (null where a test has none). Within each test, later assertions rest on the stores,
 * pushes and clears made earlier in the same method, so the order of steps matters.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VariablesTest {

  /**
   * Pads hour (0-23) and minute to two digits joined by a dot, the form %TIME is expected in: 9:05
   * gives 09.05. Locale.US keeps the digits ASCII.
   */
  private static String hhmm(Calendar c) {
    return String.format(Locale.US,"%02d.%02d",c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE));
  }

  /**
   * Broadcasts accumulate through the test, so a match may come from any earlier call and not only
   * the last one.
   */
  private static boolean sawBroadcast(Application app,String action,String name) {
    for(Intent i : shadowOf(app).getBroadcastIntents())
      if(action.equals(i.getAction()) && name.equals(i.getStringExtra("vname"))) return true;
    return false;
  }

  /** Globals in the variable preferences, locals in the bundle, arrays, and %NAME replacement with built-ins. */
  @Test
  public void variablesAreStoredArraysWorkAndTextIsReplaced() throws Exception {
    Application c=RuntimeEnvironment.getApplication();

    // a global: set, read back, announced, and written to the preferences file
    TaskerVariables.storeVar(c,"%Greeting","hello","test");
    assertEquals("hello",TaskerVariables.getValueOrEmpty(c,"%Greeting"));
    assertTrue(TaskerVariables.isVarSet(c,"%Greeting",null));
    assertTrue(sawBroadcast(c,"net.ixletro.android.tasker.VSETUM","%Greeting"));
    // Reading the raw XML shows the value reached the file on disk, not only the in-memory
    // preferences.
    File prefsFile=new File(c.getDataDir(),"shared_prefs/"+PrefKeys.VARIABLES+".xml");
    String saved=new String(Files.readAllBytes(prefsFile.toPath()),StandardCharsets.UTF_8);
    assertTrue(saved,saved.contains("\"%Greeting\">hello<"));

    // a local goes into the caller's bundle only
    Bundle locals=new Bundle();
    // With false and a bundle, the value is expected in the bundle and not in the preferences, as
    // the next two checks show.
    TaskerVariables.storeVarLogged(c,"%item","pear",false,locals,"test");
    assertEquals("pear",locals.getString("%item"));
    assertFalse(TaskerVariables.getVarPrefs(c).contains("%item"));
    assertEquals("pear",TaskerVariables.getVarValueLocal(c,"%item",locals));
    // %item is looked up in the bundle given, so an empty bundle reports it unset even though
    // locals holds it.
    assertFalse(TaskerVariables.isVarSet(c,"%item",new Bundle()));

    // a global array: stored, pushed, counted, indexed, popped
    TaskerVariables.storeArray(c,"%Fruit",Arrays.asList("apple","banana","cherry"),null);
    // Pushing at index 1 shifts the existing elements up, giving date, apple, banana, cherry,
    // hence the count of 4.
    TaskerVariables.pushArray(c,"%Fruit",1,"date",false,null);
    assertEquals(4,TaskerVariables.countArrayElements(c,"%Fruit",0,null));
    // %Fruit1 and %Fruit(2) are two forms of indexing. (#) and (#<) both expect 4 with elements at
    // indices 1 to 4.
    assertEquals("date apple 4 4",TaskerVariables.replaceVars(c,"%Fruit1 %Fruit(2) %Fruit(#) %Fruit(#<)",false,null));
    // A range joins its elements with commas, and 3:2 gives the same elements in reverse order.
    assertEquals("apple,banana",TaskerVariables.replaceVars(c,"%Fruit(2:3)",false,null));
    assertEquals("banana,apple",TaskerVariables.replaceVars(c,"%Fruit(3:2)",false,null));
    // Popping index 2 moves apple into %Popped and shifts banana and cherry down. The count drops
    // to 3 and the stored %Fruit4 disappears.
    TaskerVariables.popArray(c,"%Fruit",2,"%Popped",null);
    assertEquals("apple",TaskerVariables.getValueOrEmpty(c,"%Popped"));
    assertEquals(3,TaskerVariables.countArrayElements(c,"%Fruit",0,null));
    // An empty index joins the whole array.
    assertEquals("date,banana,cherry",TaskerVariables.replaceVars(c,"%Fruit()",false,null));
    assertFalse(TaskerVariables.hasStoredVar(c,"%Fruit4"));

    // a local array lives in the bundle
    TaskerVariables.pushArray(c,"%stack",1,"one",false,locals);
    // Each push at 1 goes in front, so after both, two is %stack1 and one is %stack2.
    TaskerVariables.pushArray(c,"%stack",1,"two",false,locals);
    assertEquals("two",locals.getString("%stack1"));
    assertEquals("2 one",TaskerVariables.replaceVars(c,"%stack(#) %stack(2)",false,locals));
    // Popping 1 puts two in %top and shifts one back to %stack1, removing %stack2 from the bundle.
    TaskerVariables.popArray(c,"%stack",1,"%top",locals);
    assertEquals("two",locals.getString("%top"));
    assertEquals("one",locals.getString("%stack1"));
    assertNull(locals.getString("%stack2"));

    // text: user variables, escapes, unset names, built-ins computed from the device
    Intent battery=new Intent(Intent.ACTION_BATTERY_CHANGED);
    battery.putExtra("level",57);
    battery.putExtra("scale",100);
    // With a scale of 100, level 57 is expected to read as 57 in %BATT.
    c.sendStickyBroadcast(battery);
    // The time is taken before and after the call, and either value is accepted in case the minute
    // rolls over meanwhile.
    Calendar before=Calendar.getInstance();
    // The Java literal holds one backslash, so the text contains \%Greeting, which is expected to
    // come out as %Greeting unreplaced. The unset %Nothing is left as written.
    String text=TaskerVariables.replaceVars(c,"%Greeting %item, \\%Greeting %Nothing at %TIME on %DATE, battery %BATT",false,locals);
    Calendar after=Calendar.getInstance();
    // %DATE is expected in the context's date format from android.text.format.DateFormat.
    String date=android.text.format.DateFormat.getDateFormat(c).format(new Date());
    String expectStart="hello pear, %Greeting %Nothing at ";
    String expectEnd=" on "+date+", battery 57";
    assertTrue(text,text.equals(expectStart+hhmm(before)+expectEnd) || text.equals(expectStart+hhmm(after)+expectEnd));
    // With true as the third argument an unset name becomes 0, so %Nothing+1 gives 0+1.
    assertEquals("0+1",TaskerVariables.replaceVars(c,"%Nothing+1",true,null));

    // cleared, from the preferences too
    TaskerVariables.clearVar(c,"%Greeting");
    assertFalse(TaskerVariables.isVarSet(c,"%Greeting",null));
    assertEquals("",TaskerVariables.getValueOrEmpty(c,"%Greeting"));
    assertFalse(TaskerVariables.getVarPrefs(c).contains("%Greeting"));
    assertTrue(sawBroadcast(c,"net.ixletro.android.tasker.VCLEARUM","%Greeting"));
    assertEquals("%Greeting",TaskerVariables.replaceVars(c,"%Greeting",false,null));
  }

  /** And/Or/Xor lists of text, number and set conditions, by precedence, and after a saved-state round trip. */
  @Test
  public void conditionListsEvaluateByPrecedenceAndSurviveSaving() {
    Application c=RuntimeEnvironment.getApplication();
    TaskerVariables.storeVar(c,"%Name","John","test");
    Bundle vars=new Bundle();
    vars.putString("%count","7");

    // Expected true even though John starts with a capital J, so the match ignores case. bob
    // alone, below, does not match.
    Condition name=new Condition(Operator.Matches,"%Name","jo*/bob");    // true
    Condition count=new Condition(Operator.MoreThan,"%count","5");      // true
    Condition missing=new Condition(Operator.Set,"%Missing",null);      // false
    Condition notSet=new Condition(Operator.NotSet,"%Missing",null);    // true
    Condition even=new Condition(Operator.Even,"%count",null);          // false
    // The comparison is numeric, so 7 equals 7.0.
    Condition equals=new Condition(Operator.Equals,"%count","7.0");     // true
    Condition less=new Condition(Operator.LessThan,"%Missing","1");     // %Missing -> 0: true

    // evaluate takes the operator as a separate argument, and these calls pass each condition's
    // own.
    assertTrue(name.evaluate(c,false,name.getOperator(),vars));
    assertFalse(new Condition(Operator.Matches,"%Name","bob").evaluate(c,false,Operator.Matches,vars));
    assertTrue(count.evaluate(c,false,count.getOperator(),vars));
    assertFalse(missing.evaluate(c,false,missing.getOperator(),vars));
    assertTrue(notSet.evaluate(c,false,notSet.getOperator(),vars));
    assertFalse(even.evaluate(c,false,even.getOperator(),vars));
    assertTrue(new Condition(Operator.Odd,"%count",null).evaluate(c,false,Operator.Odd,vars));
    assertTrue(equals.evaluate(c,false,equals.getOperator(),vars));
    assertFalse(new Condition(Operator.NotEquals,"%count","7").evaluate(c,false,Operator.NotEquals,vars));
    assertTrue(less.evaluate(c,false,less.getOperator(),vars));

    // And binds tighter than Or: (name & missing) | count is true
    ConditionList andOr=new ConditionList();
    andOr.add(name);
    andOr.add(missing);
    andOr.add(count);
    andOr.setOperator(0,LogicOperator.And);
    andOr.setOperator(1,LogicOperator.Or);
    assertTrue(andOr.evaluate(c,false,vars));
    // all And: name & missing & count is false
    andOr.setOperator(1,LogicOperator.And);
    assertFalse(andOr.evaluate(c,false,vars));

    // Xor is loosest and means exactly one: (name | count) X| notSet has two true sides
    ConditionList xor=new ConditionList(name);
    xor.add(count);
    xor.add(notSet);
    xor.setOperator(0,LogicOperator.Or);
    xor.setOperator(1,LogicOperator.Xor);
    assertFalse(xor.evaluate(c,false,vars));
    // (name | count) X| even: exactly one true side
    xor.remove(2);
    xor.add(even);
    xor.setOperator(1,LogicOperator.Xor);
    assertTrue(xor.evaluate(c,false,vars));

    // the minor operators bind tighter: missing | equals &+ even = missing | (equals & even) is false
    ConditionList minor=new ConditionList(missing);
    minor.add(equals);
    minor.add(even);
    minor.setOperator(0,LogicOperator.Or);
    minor.setOperator(1,LogicOperator.And2);
    // And2 groups equals &+ even first, which is true & false and so false. With missing false as
    // well, the whole list is false.
    assertFalse(minor.evaluate(c,false,vars));
    minor.setOperator(1,LogicOperator.And);
    // missing | (equals & even) is false too; with Or2: missing | (equals |+ even) is true
    assertFalse(minor.evaluate(c,false,vars));
    minor.setOperator(1,LogicOperator.Or2);
    assertTrue(minor.evaluate(c,false,vars));

    // A list with no conditions evaluates true.
    assertTrue(new ConditionList().evaluate(c,false,vars));

    // saved and restored: same conditions, operators and results
    ElementState saved=new ElementState(andOr.serialize(0).toBundle());
    andOr.setOperator(1,LogicOperator.Or);
    ConditionList restored=new ConditionList(new ElementState(andOr.serialize(0).toBundle()));
    assertEquals(3,restored.size());
    assertEquals(LogicOperator.And,restored.getOperator(0));
    assertEquals(LogicOperator.Or,restored.getOperator(1));
    // Equal descriptions check that conditions and operators were restored together.
    assertEquals(andOr.describe(c.getResources()),restored.describe(c.getResources()));
    assertTrue(restored.evaluate(c,false,vars));
    ConditionList restoredAnd=new ConditionList(saved);
    assertEquals(LogicOperator.And,restoredAnd.getOperator(1));
    assertFalse(restoredAnd.evaluate(c,false,vars));
    Condition back=(Condition)restored.get(2);
    assertEquals(Operator.MoreThan,back.getOperator());
    assertEquals("%count",back.getLeftValue());
    assertEquals("5",back.getRightValue());
    assertEquals("%Missing Is Set",((Condition)restored.get(1)).describe(c.getResources()));
  }

  /**
   * Collects the name from every VCLEARUM broadcast so far as a set, so repeats collapse and the
   * result only grows during a test.
   */
  private static java.util.Set clearedNames(Application app) {
    java.util.Set names=new java.util.HashSet();
    for(Intent i : shadowOf(app).getBroadcastIntents())
      if("net.ixletro.android.tasker.VCLEARUM".equals(i.getAction())) names.add(i.getStringExtra("vname"));
    return names;
  }

  /** A scene's locals cleared by glob, then all of them: each cleared name is announced, and only those. */
  @Test
  public void clearingSceneLocalsAnnouncesTheClearedNames() throws Exception {
    Application c=RuntimeEnvironment.getApplication();
    Bundle scene=new Bundle();
    scene.putString("%scene_name","Panel");
    scene.putString("%tap_one","1");
    scene.putString("%tap_two","2");
    scene.putString("%other","3");

    // The glob removes both %tap_ entries and leaves %other.
    TaskerVariables.clearVars(c,"%tap*",true,false,true,scene);
    assertFalse(scene.containsKey("%tap_one"));
    assertFalse(scene.containsKey("%tap_two"));
    assertEquals("3",scene.getString("%other"));
    // Exact equality means no name besides the two matched was announced.
    assertEquals(new java.util.HashSet(Arrays.asList("%tap_one","%tap_two")),clearedNames(c));

    // An empty pattern with the second argument false clears every entry, %scene_name included.
    TaskerVariables.clearVars(c,"",false,false,true,scene);
    assertTrue(scene.isEmpty());
    assertTrue(clearedNames(c).contains("%other"));

    // globals cleared by a task's Variable Clear with pattern matching (no scene) are announced too
    TaskerVariables.storeVar(c,"%Tap_glob","1","test");
    // Runs as a task action with the pattern %Tap*, and the global stored just before must be
    // cleared and announced.
    TaskRun.run(TaskRun.task("Clear",TaskRun.act(549,"%Tap*",true)));
    assertFalse(TaskerVariables.hasStoredVar(c,"%Tap_glob"));
    assertTrue(clearedNames(c).contains("%Tap_glob"));
  }

  /** Built-ins the monitor must watch are flagged when referenced; a scan that adds nothing reports nothing. */
  @Test
  public void referencedWatchedBuiltInsAreFlaggedOnce() {
    // Flags are reset first so the count below starts from zero.
    TaskerVariables.clearFlaggedIndices();
    assertFalse(TaskerVariables.hasVarRef("at %TIME",false));        // not a watched one
    // True because %CELLID is watched and not yet flagged. %TIME beside it adds nothing.
    assertTrue(TaskerVariables.hasVarRef("cell %CELLID at %TIME",false));
    assertTrue(TaskerVariables.isFlagged(17));
    assertFalse(TaskerVariables.isFlagged(84));
    // %CELLID is already flagged, so the scan adds nothing and reports false.
    assertFalse(TaskerVariables.hasVarRef("again %CELLID",false));
    assertTrue(TaskerVariables.hasVarRef("%CLIP",true));             // check only: not recorded
    assertFalse(TaskerVariables.isClipFlagged());
    // Only the flag from %CELLID counts, since the check-only %CLIP left none.
    assertEquals(1,TaskerVariables.getFlaggedCount());
  }
}
