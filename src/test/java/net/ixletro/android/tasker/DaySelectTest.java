/*
 * Opens DaySelect with an intent from DaySelect.makeIntent, ticks cells in its month-day, weekday
 * and month grids, and accepts. It then rebuilds a DayCondition from the returned "context" bundle
 * to check what it holds and whether it matches today. A cell's position is the day or month
 * counted from 0, and its click id is that plus one. A separate test checks how unnamed conditions
 * compare.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DaySelectTest {

  /** Opens DaySelect with Main's intent, ticks cells per grid, confirms, and reads the result back. */
  private DayCondition pick(DayCondition start,int[] monthDayCells,int[] weekdayCells,int[] monthCells) {
    // A null start opens with nothing ticked; a DayCondition start preloads its ticks, so clicking
    // a ticked cell unticks it.
    ActivityController<DaySelect> c=Robolectric.buildActivity(DaySelect.class,DaySelect.makeIntent(start)).setup();
    DaySelect a=c.get();
    tick((GridView)a.findViewById(R.id.monthdays),monthDayCells);
    tick((GridView)a.findViewById(R.id.weekdays),weekdayCells);
    tick((GridView)a.findViewById(R.id.months),monthCells);
    a.findViewById(R.id.button_accept).performClick();
    assertTrue(a.isFinishing());
    assertEquals(Activity.RESULT_OK,shadowOf(a).getResultCode());
    Intent result=shadowOf(a).getResultIntent();
    DayCondition d=new DayCondition(new ElementState(result.getBundleExtra("context")));
    // matched is read only after refreshMatch, which sets it for the current date.
    d.refreshMatch();
    return d;
  }

  private static void tick(GridView grid,int[] cells) {
    // The id passed is cell+1, the number a condition stores; weekday cell 1 gives 2.
    for(int cell : cells) grid.performItemClick(null,cell,cell+1);
  }

  /** Unnamed conditions rank by their first set, weekdays above month days above months, both ways round. */
  @Test
  public void unnamedConditionsRankByTheirFirstSet() {
    DayCondition monthDays=new DayCondition(), months=new DayCondition();
    // monthDays fills only setDays' third set and months only its first.
    monthDays.setDays(new HashSet(),new HashSet(),new HashSet(Arrays.asList(1)));
    months.setDays(new HashSet(Arrays.asList(1)),new HashSet(),new HashSet());
    // compareTo gives 1 one way round and -1 the other, so the two never rank equal.
    assertEquals(1,monthDays.compareTo(months));
    assertEquals(-1,months.compareTo(monthDays));
  }

  @Test
  public void gridsShowAndTickedDaysMatchToday() {
    Calendar now=Calendar.getInstance();
    int monthCell=now.get(Calendar.MONTH);
    // DAY_OF_WEEK runs 1 to 7 from Sunday, so cells are 0 to 6; otherWeekday wraps Saturday's 6 to
    // 0.
    int weekdayCell=now.get(Calendar.DAY_OF_WEEK)-1;
    int otherWeekday=(weekdayCell+1)%7;
    int dayCell=now.get(Calendar.DAY_OF_MONTH)-1;

    DaySelect a=Robolectric.buildActivity(DaySelect.class,DaySelect.makeIntent(null)).setup().get();
    assertEquals(31,((GridView)a.findViewById(R.id.monthdays)).getAdapter().getCount());
    assertEquals(7,((GridView)a.findViewById(R.id.weekdays)).getAdapter().getCount());
    assertEquals(12,((GridView)a.findViewById(R.id.months)).getAdapter().getCount());

    // today in every ticked set; the month-day grid left empty puts no limit
    DayCondition d=pick(null,new int[0],new int[] {weekdayCell,otherWeekday},new int[] {monthCell});
    assertTrue(d.matched);
    assertEquals(0,d.getMonthDays().size());

    // reopening with that context keeps its ticks; adding another month day that isn't today stops the match
    DayCondition e=pick(d,new int[] {(dayCell+1)%28},new int[0],new int[0]);
    assertEquals(d.getWeekdays(),e.getWeekdays());
    assertFalse(e.matched);

    // unticking today's weekday leaves only the other one
    DayCondition f=pick(d,new int[0],new int[] {weekdayCell},new int[0]);
    assertFalse(f.matched);
  }
}
