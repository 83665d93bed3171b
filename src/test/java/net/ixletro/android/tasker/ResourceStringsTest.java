/*
 * Resolves the app's numbered strings and string arrays through ResourceStrings and the
 * Robolectric application's Resources, covering three kinds of lookup: an id list that mixes
 * string numbers with R ids, an array indexed by enum ordinal, and a string filled with format
 * arguments.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceStringsTest {

  /**
   * One lookup per rule: string numbers and R ids mixed in one id list, a numbered string array
   * indexed by an enum, and a numbered string with format arguments.
   */
  @Test
  public void resolvesNumbersRIdsArraysAndFormatArgs() {
    Context context=RuntimeEnvironment.getApplication();
    Resources res=context.getResources();

    // ConditionList's ids are {14, 1832, R.string.bl_major_xor, R.string.bl_minor_*}
    assertArrayEquals(new String[] {"And","Or","Xor","+And","+Or","+Xor"},ConditionList.getShortNames(res));

    // Condition takes the operator's name from array 84 by ordinal
    assertEquals("%count Equals 3",new Condition(Operator.Equals,"%count","3").describe(res));
    // The array must have exactly one entry per Operator constant; otherwise indexing it by
    // ordinal could run past its end, or leave constants with no name.
    assertEquals(Operator.values().length,ResourceStrings.getStringArray(res,84).length);

    // MonitorService passes the sensor name as the argument of string 751
    assertEquals("No humidity sensor found",ResourceStrings.get(context,751,new Object[] {"humidity"}));
  }
}
