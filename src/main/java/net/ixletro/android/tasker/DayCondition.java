/*
 * A day-based event that matches when today's date fits chosen months, weekdays and days of the
 * month. Each choice is a set of integers, and an empty set puts no limit on that part.
 * refreshMatch tests the current date against every non-empty set and stores the result in the
 * inherited matched flag. The same sets drive the one-line summary from describe, the ordering in
 * compareTo and the saved element state, which copy also uses to clone.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class DayCondition extends PluginEvent implements Packable
{
  /**
   * Twelve month labels indexed by the zero-based month values stored in months.
   */
  public final static int[] monthNameIds
      = {
      R.string.short_month_name_jan,R.string.short_month_name_feb,
      R.string.short_month_name_mar,R.string.short_month_name_apr,R.string.short_month_name_may,R.string.short_month_name_jun,
      R.string.short_month_name_jul,R.string.short_month_name_aug,R.string.short_month_name_sep,
      R.string.short_month_name_oct,R.string.short_month_name_nov,R.string.short_month_name_dec
  };
  /**
   * Indexed by weekday minus one, with Sunday first, matching Calendar.DAY_OF_WEEK values 1 to 7.
   */
  public final static int[] weekdayNameIds
      = {
      R.string.short_weekday_name_sun,R.string.short_weekday_name_mon,R.string.short_weekday_name_tue,
      R.string.short_weekday_name_wed,R.string.short_weekday_name_thu,R.string.short_weekday_name_fri,
      R.string.short_weekday_name_sat
  };

  /**
   * Ordinal labels for days 1 to 31, indexed by day minus one.
   */
  private final static int[] ordinalNameIds ={
      R.string.ordinal_1,R.string.ordinal_2,R.string.ordinal_3,R.string.ordinal_4,
      R.string.ordinal_5,R.string.ordinal_6,R.string.ordinal_7,R.string.ordinal_8,
      R.string.ordinal_9,R.string.ordinal_10,R.string.ordinal_11,R.string.ordinal_12,
      R.string.ordinal_13,R.string.ordinal_14,R.string.ordinal_15,R.string.ordinal_16,
      R.string.ordinal_17,R.string.ordinal_18,R.string.ordinal_19,R.string.ordinal_20,
      R.string.ordinal_21,R.string.ordinal_22,R.string.ordinal_23,R.string.ordinal_24,
      R.string.ordinal_25,R.string.ordinal_26,R.string.ordinal_27,R.string.ordinal_28,
      R.string.ordinal_29,R.string.ordinal_30,R.string.ordinal_31
  };

  private Set weekdays;
  private Set monthDays;
  private Set months;

  DayCondition() {
    super(2);
    weekdays = new HashSet();
    monthDays = new HashSet();
    months = new HashSet();
  }

  /**
   * Reads the three sets before the base state. The keys are the same ones serialize writes.
   */
  public DayCondition(ElementState state) {
    super(2);
    state.checkVersion(TYPE_NAME,1);

    months=state.getIntSet(KEY_MONTHS);
    weekdays=state.getIntSet(KEY_WEEKDAYS);
    monthDays=state.getIntSet(KEY_MONTH_DAYS);
    super.readState(state);
  }
  
  private int countMonths() { return months.size(); }
  private int countWeekdays() { return weekdays.size(); }
  private int countMonthDays() { return monthDays.size(); }
  
  private boolean hasMonths() { return months.size()>0; }
  private boolean hasWeekdays() { return weekdays.size()>0; }
  private boolean hasMonthDays() { return monthDays.size()>0; }
  
  public static String getTypeName() { return TYPE_NAME; }

  public final static String getMonthName(Resources res,int i) {
    return ResourceStrings.getString(res,monthNameIds[i],new Object[0]);
  }

  public final static int getVersion() { return 1; }

  public final static String getOrdinalName(Resources res,int i) {
    return ResourceStrings.getString(res,ordinalNameIds[i],new Object[0]);
  }

  /**
   * Pads the lowercased string with a space on each side so it can sit between two list items.
   */
  private final static String spacedLowercase(Resources res,int id) {
    return " "+ResourceStrings.getString(res,id,new Object[0]).toLowerCase()+" ";
  }

  // formatted single line summary
  @Override
  public final String describe(Resources res) {
    String summary="";

    // Builds weekdays, then month days, then months. Each part is sorted ascending and joined by
    // commas, with string 1832 before its last item. Example: weekdays {2, 4, 6} give the short
    // names for Monday and Wednesday separated by a comma, then string 1832, then Friday.
    Integer[] empty = new Integer[0];

    Integer[] weekdays = (Integer[])this.weekdays.toArray(empty);
    Arrays.sort(weekdays);

    Integer[] monthDays = (Integer[])this.monthDays.toArray(empty);
    Arrays.sort(monthDays);

    Integer[] months = (Integer[])this.months.toArray(empty);
    Arrays.sort(months);

    // weekdays
    for(int i=0;i<weekdays.length;i++) {
      int d=weekdays[i];
      if(i>0) {
        if(i==weekdays.length-1) {
          summary+=spacedLowercase(res,1832);
        } else
          summary+=", ";
      }
      summary+=res.getString(DayCondition.weekdayNameIds[d-1]);
    }

    if(monthDays.length>0) {
      if(weekdays.length>0) {
        // String 285 introduces the month days. It is lowercased and padded between parts, and
        // used unchanged when it starts the summary.
        summary+=spacedLowercase(res,285);
      } else
        summary+=(ResourceStrings.getString(res,285,new Object[0])+" ");
    }

    // month days
    for(int i=0;i<monthDays.length;i++) {
      int d=monthDays[i];
      if(i>0) {
        if(i==monthDays.length-1) {
          summary+=spacedLowercase(res,1832);
        } else
          summary+=", ";
      }
      summary+=DayCondition.getOrdinalName(res,d-1);
    }

    // months
    if(summary.length()>0 && months.length>0) {
      
      if(monthDays.length > 0) {
        summary+=spacedLowercase(res,1758);
      } else {
        summary+=spacedLowercase(res,748);
      }
    }

    for(int i=0;i<months.length;i++) {
      int m=months[i];
      if(i>0) {
        if(i==months.length-1) {
          summary+=spacedLowercase(res,1832);
        } else
          summary+=", ";
      }
      // Months are zero-based, so m indexes the names directly, unlike weekdays and month days
      // above.
      summary+=DayCondition.getMonthName(res,m);
    }

    return summary;
  }

  /**
   * Null sets become empty ones, so the size checks elsewhere never meet null. An empty set means
   * no limit, which is the same meaning as the null DaySelectAdapter.getSelection returns for a
   * full selection.
   */
  public final void setDays(Set months,Set weekdays,Set monthDays) {
    this.months = months != null ? months : new HashSet();
    this.weekdays = weekdays != null ? weekdays : new HashSet();
    this.monthDays = monthDays != null ? monthDays : new HashSet();
  }

  public final Set getMonths() { return months; }
  public final Set getWeekdays() { return weekdays; }
  public final Set getMonthDays() { return monthDays; }

  @Override
  public int compareTo(Object other) {
    int r=0;

    // Orders only against other DayConditions and returns 0 for any other class. Unnamed ones sort
    // before named ones, and two named ones compare by name, ignoring case.
    PluginEvent pe=(PluginEvent)other;
    if(pe.getClass()==DayCondition.class) {
      if(pe.hasName()) {
        if(hasName())
          r=getName().compareToIgnoreCase(pe.getName());
        else
          r=-1;
      } else {
        if(hasName()) {
          r=1;
        } else {
          DayCondition otherDay=(DayCondition)pe;
          // When neither is named, the first non-empty set of this one decides, checked in the
          // order weekdays, month days, months. If the other also has that set, the sizes compare;
          // for example, weekdays {2, 3} against {1} gives 1. Otherwise this one sorts after, with
          // three exceptions: month days sort before an other with weekdays, months sort before an
          // other with weekdays or month days, and months equal an other with no sets. If all
          // three of this one's sets are empty, the result is 0.
          if(hasWeekdays()) {
            if(otherDay.hasWeekdays()) {
              r=(new Integer(countWeekdays())).compareTo(new Integer(otherDay.countWeekdays()));
            } else
              r=1;
          } else if(hasMonthDays()) {
            if(otherDay.hasMonthDays())
              r=(new Integer(countMonthDays())).compareTo(new Integer(otherDay.countMonthDays()));
            else
              r=otherDay.hasWeekdays() ? -1 : 1;
          } else if(hasMonths()) {
            if(otherDay.hasWeekdays())
              r=-1;
            else if(otherDay.hasMonthDays())
              r=-1;
            else if(otherDay.hasMonths())
              r=(new Integer(countMonths())).compareTo(new Integer(otherDay.countMonths()));
          }
        }
      }
    }
    return r;
  }

  /**
   * Clones by writing and rereading the state, so every field serialize covers is carried over.
   */
  public final DayCondition copy() {
    return new DayCondition(serialize(0));
  }

  public final void refreshMatch() {

    // Calendar.MONTH is zero-based and DAY_OF_WEEK runs 1 to 7 from Sunday, the same encodings the
    // sets use. Later checks are skipped once one part fails. Example: months {0} with weekdays
    // {2} match only on Mondays in January.
    Calendar calendar=CalendarCheck.now();

    boolean matches=true;
    if(months.size() > 0) {
      int m=calendar.get(Calendar.MONTH);
      if(!months.contains(m)) matches=false;
    }
    if(matches) {
      if(weekdays.size() > 0) {
        int d=calendar.get(Calendar.DAY_OF_WEEK);
        if(!weekdays.contains(d)) matches=false;

      }
    }
    if(matches) {
      if(monthDays.size() > 0) {
        int d=calendar.get(Calendar.DAY_OF_MONTH);
        if(!monthDays.contains(d)) matches=false;
      }
    }

    super.matched=matches;
  }

  @Override
  public final ElementState serialize(int version) {
    // Format version 1. The base class adds its own fields through writeState.
    ElementState state=new ElementState(TYPE_NAME,1);

    state.putIntSet(KEY_MONTHS,months);
    state.putIntSet(KEY_WEEKDAYS,weekdays);
    state.putIntSet(KEY_MONTH_DAYS,monthDays);

    super.writeState(state);

    return state;
  }

  @Override
  public final PluginEvent duplicate() {
    return copy();
  }

  private static final String TYPE_NAME="Day";
  private static final String KEY_MONTHS="mnth";
  private static final String KEY_WEEKDAYS="wday";
  private static final String KEY_MONTH_DAYS="mday";

}
