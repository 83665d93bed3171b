package net.ixletro.android.tasker;

import java.util.Calendar;

/**
 * Calendar helpers.
 */
public final class CalendarCheck {

  private CalendarCheck() {}

  /**
   * Now, in the default time zone.
   */
  public static Calendar getCalendar() {
    return Calendar.getInstance();
  }
}
