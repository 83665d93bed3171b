package net.ixletro.android.tasker;

/**
 * A calendar event, or the pattern a calendar context matches events against. Text fields may be
 * null.
 */
public class CalendarEvent {

  public final String title;
  public final String location;
  public final String description;
  /** Availability (busy/free) as the calendar provider stores it. */
  public final int availability;
  /** 0 not all-day, 1 all-day, 2 either. */
  public final int allDay;
  public final String calendar;

  public CalendarEvent(String title,String location,String description,int availability,int allDay,String calendar) {
    this.title=title;
    this.location=location;
    this.description=description;
    this.availability=availability;
    this.allDay=allDay;
    this.calendar=calendar;
  }
}
