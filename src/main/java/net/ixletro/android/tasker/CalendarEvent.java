/*
 * Holds one calendar instance or a match pattern. CalendarCheck.check compares title, location,
 * description and calendar by glob, and allDay unless the pattern's is 0. Availability is never
 * compared.
 */
package net.ixletro.android.tasker;

/**
 * A calendar event, or the pattern a calendar context matches events against. Text fields may be
 * null.
 */
public class CalendarEvent {

  public final String title;
  public final String location;
  public final String description;
  /** As the All Day choice: 1 all-day, 2 not all-day, 0 either. */
  public final int allDay;
  /** Availability (busy/free) as the calendar provider stores it; a pattern's is 2, which fits any. */
  public final int availability;
  /** The name of the event's calendar. */
  public final String calendar;

  public CalendarEvent(String title,String location,String description,int allDay,int availability,String calendar) {
    this.title=title;
    this.location=location;
    this.description=description;
    // CalendarCheck builds the events it reads with 1 or 2 here only.
    this.allDay=allDay;
    this.availability=availability;
    this.calendar=calendar;
  }
}
