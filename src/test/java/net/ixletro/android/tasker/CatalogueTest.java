/*
 * Checks three lookup tables against the app's resources: ActionSpecs for actions, EventSpecs for
 * events and StateTable for states. It covers names, categories, argument specs, option lists,
 * availability, XML export and browsing order. The @Before step loads each table's names from the
 * context, which every lookup needs; only the browsing test builds the sort orders. Expected text
 * is fetched by resource name through s and a, so both sides come from the same Resources whatever
 * the locale.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
  private Context context;
  private Resources res;

  @Before
  public void loadNames() {
    // The context and its Resources are kept so every expected value resolves against the same
    // resources the tables read.
    context=RuntimeEnvironment.getApplication();
    res=context.getResources();
    ActionSpecs.initNames(context);
    EventSpecs.loadEventNames(context);
    StateTable.initNames(context);
  }

  /**
   * getIdentifier returns 0 for an unknown name, and getString(0) then throws
   * Resources.NotFoundException, so a misspelled name fails the test loudly instead of comparing
   * against null.
   */
  private String s(String name) {
    return res.getString(res.getIdentifier(name,"string",context.getPackageName()));
  }

  /**
   * The same lookup for string arrays; assertArrayEquals then compares them element by element.
   */
  private String[] a(String name) {
    return res.getStringArray(res.getIdentifier(name,"array",context.getPackageName()));
  }

  /** Job 3: each table gives a code's name, category, arguments and option lists from the resources. */
  @Test
  public void actionEventAndStateLookupsComeFromTheResources() {
    // action 559 "say": text, language, stream (options), pitch, speed, three switches
    assertEquals(s("s183"),ActionSpecs.getActionName(559));
    // The reverse lookup maps the localised name back to 559, so it round-trips only while that
    // name is unique among actions.
    assertEquals(559,ActionSpecs.getCodeForName(s("s183")));
    assertEquals(70,ActionSpecs.getActionCategory(559));
    // Category 70 resolves to its title through res; events use the same number 70 with a
    // different title from getCategoryName.
    assertEquals(s("s312"),ActionSpecs.getTitleForCode(res,70));
    assertEquals("say",ActionSpecs.getHelpName(559));
    assertEquals(8,ActionSpecs.getParamCount(559));
    assertEquals(1,ActionSpecs.getParamFlag(559,0));
    assertEquals(0,ActionSpecs.getParamFlag(559,2));
    assertEquals(3,ActionSpecs.getParamFlag(559,5));
    assertEquals(s("s769"),ActionSpecs.getParamDescription(res,559,2));
    // Argument 2 has options, so an array comes back; argument 3 is a numeric range and gets null.
    assertArrayEquals(a("a1"),ActionSpecs.getOptionStrings(res,559,2,null));
    assertNull(ActionSpecs.getOptionStrings(res,559,3,null));
    assertEquals(1,ActionSpecs.getParamMin(559,3));
    assertEquals(10,ActionSpecs.getParamMax(559,3));
    assertTrue(ActionSpecs.isParamTrue(559,5));
    assertEquals(PrivacyLevel.Public,ActionSpecs.getParamPrivacy(559,0));
    // an action named by an R string, in the third-party category
    assertEquals(res.getString(R.string.an_astrid),ActionSpecs.getActionName(371));

    // event 7 "received_sms": type (options), sender (private), content
    assertEquals(s("s712"),EventSpecs.getEventLabel(7));
    assertEquals(7,EventSpecs.getEventCodeByName(s("s712")));
    assertEquals(70,EventSpecs.getCategoryCode(7));
    assertEquals(s("s286"),EventSpecs.getCategoryName(res,70));
    assertEquals(3,EventSpecs.getArgCount(7));
    // Argument 1 has the name, the data type "sms" and the Private level, while argument 2 stays
    // Public.
    assertEquals(s("s21"),EventSpecs.getArgName(res,7,1));
    assertEquals("sms",EventSpecs.getArgDataType(7,1));
    assertEquals(PrivacyLevel.Private,EventSpecs.getArgPrivacy(7,1));
    assertEquals(PrivacyLevel.Public,EventSpecs.getArgPrivacy(7,2));
    // getArgOptionsResource yields a resource id, which ResourceStrings turns into the array.
    assertArrayEquals(a("a37"),ResourceStrings.getStringArray(res,EventSpecs.getArgOptionsResource(7,0)));
    assertEquals(res.getString(R.string.en_gentlealarm),EventSpecs.getEventLabel(446));
    assertEquals("package",EventSpecs.getEventTag(450));

    // state 140 "battery_level": from, to (0..100); state 10 "power" has options
    assertEquals(s("s1684"),StateTable.getNameFor(140));
    assertEquals(140,StateTable.getIdForName(s("s1684")));
    assertEquals("battery_level",StateTable.getSpecName(140));
    // getSpec returns the spec object; its group field is the category number that getLabel turns
    // into text.
    assertEquals(s("s293"),StateTable.getLabel(res,StateTable.getSpec(140).group));
    assertEquals(2,StateTable.getSpec(140).getArgCount());
    assertEquals(s("s1421"),StateTable.getValueLabel(res,140,0));
    assertEquals(s("s606"),StateTable.getValueLabel(res,140,1));
    assertEquals(0,StateTable.getValueKind(140,0));
    assertEquals(100,StateTable.getValueMax(140,1));
    assertFalse(StateTable.isValueOptional(140,0));
    // Options are read from state 10, since both of 140's arguments are numeric.
    assertArrayEquals(a("a21"),StateTable.getValueOptions(res,10,0));
    // getActionFor gives the intent action tied to the state, here the standard battery broadcast.
    assertEquals("android.intent.action.BATTERY_CHANGED",StateTable.getActionFor(140));
  }

  /** The value specs decide bounds, defaults and optional arguments the editors rely on. */
  @Test
  public void valueSpecsGiveBoundsAndOptionalArguments() {
    // "0:0:3": the stream list has no range, and its third number is 3
    assertEquals(0,ActionSpecs.getParamMax(559,2));
    assertEquals(3,ActionSpecs.getParamStep(559,2));
    // "1:10:5"
    assertEquals(5,ActionSpecs.getParamStep(559,4));
    // "l:1" is named, not numeric
    assertEquals("l",ActionSpecs.getParamName(559,1));
    // A named spec gives 0 from getParamMax, not the 1 that follows the name.
    assertEquals(0,ActionSpecs.getParamMax(559,1));
    // a spec without a third number steps by 1
    assertEquals(1,ArgTypes.getStep(StateTable.getSpec(140).getArg(0)));
    // "btn:1:?" and "bta:1:?": optional Bluetooth name and address, both private
    assertTrue(StateTable.isValueOptional(3,0));
    assertTrue(StateTable.isValueOptional(3,1));
    // getValueSpec yields the privacy level, here Private for the address.
    assertEquals(PrivacyLevel.Private,StateTable.getValueSpec(3,1));
    assertEquals(1,StateTable.getValueFlags(3,0));
    // "0:14:?": optional with an upper bound
    assertEquals(14,StateTable.getValueMax(170,4));
    assertTrue(StateTable.isValueOptional(170,4));
    // Argument 4 of state 170 is both optional and bounded; max 14 comes from the spec's second
    // number.
    assertTrue(StateTable.isValueBounded(170,4));
    // an empty spec is neither optional nor named
    assertFalse(StateTable.isValueOptional(2,0));
    // An empty spec names itself "" rather than null.
    assertEquals("",StateTable.getValueName(2,0));
    // only a range above 1000 makes a parameter special: say's pitch (1..10) isn't, a data SMS port is
    assertFalse(ActionSpecs.isSpecialParam(559,3));
    assertTrue(ActionSpecs.isSpecialParam(42,1));
  }

  /** The GPS toggle probe survives a device that refuses the toggle broadcast, and marks GPS Status unavailable. */
  @Test
  public void gpsProbeSurvivesARefusedBroadcast() {
    // Availability is initialised first; the wrapper throws only from the one-argument
    // sendBroadcast, and the test passes only if checkAvailability catches that SecurityException
    // rather than letting it escape.
    ActionSpecs.initUnavailable(context,true);
    ActionSpecs.checkAvailability(new android.content.ContextWrapper(context) {
      @Override public void sendBroadcast(android.content.Intent intent) { throw new SecurityException("refused"); }
    },332);
    // After the refused broadcast, action 332 reads as unavailable.
    assertFalse(ActionSpecs.isAvailable(332));
  }

  /** The XML export writes each state with its localised name and argument list. */
  @Test
  public void stateXmlListsArgumentsWithPrivacy() {
    StringBuilder xml=new StringBuilder();
    // writeXml appends to the given builder; the checks use contains, so the order of states is
    // free but each element's attribute order and quoting must match exactly.
    StateTable.writeXml(res,false,xml);
    String out=xml.toString();
    assertTrue(out.contains("<state code=\"140\" nameLocal=\""+s("s1684")+"\" argCount=\"2\">"));
    assertTrue(out.contains("nameLocal=\""+s("s1421")+"\" dataType=\"int\" optional=\"true\" privacy=\"public\" contentType=\"valueOrVariable\"/>"));
    // power (10) offers its options as children
    assertTrue(out.contains("<option num=\"0\" labelLocal=\""+a("a21")[0]+"\"/>"));
    // a state without arguments closes itself
    assertTrue(out.contains("<state code=\"100\" nameLocal=\""+s("s743")+"\" argCount=\"0\"/>"));
  }

  /** Browsing order: categories by title with third-party and removed last, events by name within a category. */
  @Test
  public void categoriesSortByTitleWithThirdPartyAndRemovedLast() {
    // @Before does not sort, so initEventOrder must run here before any index is read.
    EventSpecs.initEventOrder(context);
    int last=EventSpecs.getLastCategoryIndex();
    // The last two positions are fixed, 999 last and 110 before it; title order applies only ahead
    // of them.
    assertEquals(999,EventSpecs.getCategoryCodeAt(last));
    assertEquals(110,EventSpecs.getCategoryCodeAt(last-1));
    // Compares each neighbouring pair from position 0 to last-2, stopping short of 110;
    // compareToIgnoreCase allowing 0 lets equal titles sit side by side.
    for(int i=1;i<last-1;i++) {
      String before=EventSpecs.getCategoryName(res,EventSpecs.getCategoryCodeAt(i-1));
      String after=EventSpecs.getCategoryName(res,EventSpecs.getCategoryCodeAt(i));
      assertTrue(before+" / "+after,before.compareToIgnoreCase(after)<=0);
    }
    int phone=EventSpecs.getCategoryIndex(70);
    // Within category 70, events are checked the same way by label, reached through
    // getEventCodeByIndex.
    for(int i=1;i<EventSpecs.getEventCount(phone);i++) {
      String before=EventSpecs.getEventLabel(EventSpecs.getEventCodeByIndex(phone,i-1));
      String after=EventSpecs.getEventLabel(EventSpecs.getEventCodeByIndex(phone,i));
      assertTrue(before+" / "+after,before.compareToIgnoreCase(after)<=0);
    }

    // Actions keep their own category order, which sortCategories builds; it ends with 130 and
    // then 140.
    ActionSpecs.sortCategories(context);
    last=ActionSpecs.getLastCategoryIndex();
    assertEquals(140,ActionSpecs.getCategoryCode(last));
    assertEquals(130,ActionSpecs.getCategoryCode(last-1));
  }
}
