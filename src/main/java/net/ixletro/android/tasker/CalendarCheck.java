/*
 * Static helpers give the current time in the default zone, its display and log formats, a zone
 * signature, and the calendar provider authorities indexed by source number. An instance binds one
 * ContentResolver to one source. queryEvents reads instances in a time window from that provider,
 * check matches the ones on now against patterns, and nextTime scans the coming week for the next
 * begin or end. start and stop register and unregister one content observer on the whole provider,
 * and start does nothing while one is registered.
 */
package net.ixletro.android.tasker;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Calendar helpers: the current time and its formats, and the calendar providers ("sources").
 * An instance watches one source: which events are on now, and when that next changes.
 */
public final class CalendarCheck {

  /** Provider authorities, indexed by source number. */
  private static final String[] SOURCE_AUTHORITIES = { "com.android.calendar","calendar" };

  /**
   * Column order fixes the cursor indexes read in queryEvents: 0 title, 1 location, 2 description,
   * 3 availability, 4 allDay, 5 begin, 6 end, 7 calendar name.
   */
  private static final String[] INSTANCE_COLUMNS = { "title","eventLocation","description","availability","allDay","begin","end","calendar_displayName" };

  /**
   * Seven days in milliseconds: 7*24*3600*1000 = 604,800,000. The long suffix keeps the product
   * out of int range.
   */
  private static final long LOOKAHEAD_MS = 7L*24*3600*1000;

  private final ContentResolver resolver;
  private final int source;
  /**
   * Non-null exactly while start has registered and stop has not yet unregistered; isRunning reads
   * it.
   */
  private ContentChangeObserver observer=null;

  public CalendarCheck(ContentResolver resolver,int source) {
    this.resolver=resolver;
    this.source=source;
  }

  /**
   * Now, in the default time zone.
   */
  public static Calendar now() {
    return Calendar.getInstance();
  }

  public static Calendar fromMillis(long millis) {
    Calendar c=now();
    c.setTimeInMillis(millis);
    return c;
  }

  public static long startOfMinute(long millis) {
    // Drops the seconds and milliseconds, for example 125,500 gives 120,000. For negative millis
    // Java's remainder is negative too, so the value rounds toward zero.
    return millis-(millis%60000L);
  }

  /**
   * The date in the user's date format.
   */
  public static String formatDate(Context context,Calendar cal) {
    java.text.DateFormat df=android.text.format.DateFormat.getDateFormat(context);
    df.setTimeZone(cal.getTimeZone());
    return df.format(cal.getTime());
  }

  /**
   * The time as 24-hour "HH.mm".
   */
  public static String formatTime(Calendar cal) {
    // The US locale keeps the digits ASCII whatever the user's locale; 9:05 gives "09.05".
    return String.format(Locale.US,"%02d.%02d",cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE));
  }

  /**
   * Date and time for logs.
   */
  public static String format(Calendar cal) {
    SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
    f.setTimeZone(cal.getTimeZone());
    return f.format(cal.getTime());
  }

  /**
   * Changes when the time zone or its offset does, so a stored value tells whether times must be
   * recomputed.
   */
  public static String getSignature() {
    TimeZone tz=TimeZone.getDefault();
    // Includes the current offset, so a daylight-saving switch changes the signature even when the
    // zone id stays the same.
    return tz.getID()+":"+tz.getOffset(System.currentTimeMillis());
  }

  /** The number of calendar sources. */
  public static int count() { return SOURCE_AUTHORITIES.length; }

  public static String getName(int source) { return SOURCE_AUTHORITIES[source]; }

  public static boolean isSourceAvailable(PackageManager pm,int source) {
    // An out-of-range source throws ArrayIndexOutOfBoundsException. A missing provider resolves to
    // null, so that source counts as unavailable.
    return pm.resolveContentProvider(SOURCE_AUTHORITIES[source],0)!=null;
  }

  /**
   * The calendars of a source (-1: of every source), by display name, mapped to their ids.
   */
  public static Map getCalendars(ContentResolver cr,int source,boolean visibleOnly,boolean syncedOnly) {
    Map result=new LinkedHashMap();
    for(int s=0;s<count();s++) {
      // With -1 every source is queried, and calendars of all sources land in one map.
      if(source!=-1 && s!=source) continue;
      String sel=null;
      if(visibleOnly) sel="visible=1";
      // With only syncedOnly this gives "sync_events=1"; with both flags it gives "visible=1 AND
      // sync_events=1".
      if(syncedOnly) sel=(sel==null ? "" : sel+" AND ")+"sync_events=1";
      Cursor c=null;
      try {
        c=cr.query(Uri.parse("content://"+SOURCE_AUTHORITIES[s]+"/calendars"),
                   new String[] { "_id","calendar_displayName" },sel,null,"calendar_displayName");
        // Duplicate display names overwrite the id. The later calendar's id wins, but the name
        // keeps its first position in the LinkedHashMap.
        if(c!=null)
          while(c.moveToNext())
            result.put(c.getString(1),c.getLong(0));
      } catch(Exception e) {
        // A failing source is logged and skipped. Rows already put from it, and from earlier
        // sources, stay in the result.
        Logger.warn("CalendarCheck","getCalendars: "+SOURCE_AUTHORITIES[s]+": "+e);
      } finally {
        if(c!=null) c.close();
      }
    }
    return result;
  }

  /**
   * Events of every available source going on at the given time, earliest start first.
   */
  public static List getCurrentEvents(Context context,long epochSeconds) {
    List events=new ArrayList();
    // The window [ms, ms+1) is one millisecond wide, so it matches exactly the instances spanning
    // that instant.
    long ms=epochSeconds*1000L;
    PackageManager pm=context.getPackageManager();
    for(int s=0;s<count();s++) {
      // Sources without a provider are skipped, so the list may come from none, one or both
      // authorities.
      if(isSourceAvailable(pm,s))
        events.addAll(new CalendarCheck(context.getContentResolver(),s).queryEvents(ms,ms+1,null));
    }
    return events;
  }

  /**
   * Instances overlapping [from, to); begin and end times, if times is given, are added to it.
   */
  private List queryEvents(long from,long to,List times) {
    List events=new ArrayList();
    Cursor c=null;
    try {
      // The provider's instances/when path takes the window bounds in milliseconds. Sorting by
      // begin gives the earliest-first order callers rely on.
      c=resolver.query(Uri.parse("content://"+SOURCE_AUTHORITIES[source]+"/instances/when/"+from+"/"+to),
                       INSTANCE_COLUMNS,null,null,"begin ASC");
      if(c!=null)
        while(c.moveToNext()) {
          // The provider's allDay value 1 maps to 1 and anything else to 2, matching
          // CalendarEvent's All Day codes. A pattern's 0 never comes from here.
          events.add(new CalendarEvent(c.getString(0),c.getString(1),c.getString(2),c.getInt(4)==1 ? 1 : 2,c.getInt(3),c.getString(7)));
          if(times!=null) {
            // Begin and end are appended in pairs, two entries per instance, as boxed Longs.
            times.add(c.getLong(5));
            times.add(c.getLong(6));
          }
        }
    } catch(Exception e) {
      Logger.warn("CalendarCheck","query "+getName(source)+": "+e);
    } finally {
      if(c!=null) c.close();
    }
    return events;
  }

  /**
   * For each pattern, whether an event of this source going on now matches it. Empty pattern
   * fields match anything; a null pattern gives false.
   */
  public boolean[] check(Context context,CalendarEvent[] patterns) {
    boolean[] result=new boolean[patterns.length];
    long now=System.currentTimeMillis();
    // Only events on at this moment count, read once for all patterns.
    List events=queryEvents(now,now+1,null);
    for(int i=0;i<patterns.length;i++) {
      CalendarEvent p=patterns[i];
      // A null pattern leaves its entry at the array's default false.
      if(p==null) continue;
      for(Object o : events) {
        CalendarEvent e=(CalendarEvent)o;
        // Availability is not compared, and allDay 0 accepts either kind of event.
        if(fieldMatches(p.title,e.title) && fieldMatches(p.location,e.location) &&
           fieldMatches(p.description,e.description) && (p.allDay==0 || p.allDay==e.allDay) &&
           fieldMatches(p.calendar,e.calendar)) {
          // One matching event is enough, so the scan stops at the first.
          result[i]=true;
          break;
        }
      }
    }
    return result;
  }

  private static boolean fieldMatches(String pattern,String value) {
    // A null event field is matched as the empty string, so a non-empty pattern is still applied
    // to it.
    return pattern==null || pattern.length()==0 || GlobMatcher.matches(pattern,value==null ? "" : value);
  }

  /**
   * The next time after now at which an event of this source begins or ends, -1 if none in the
   * coming week, -2 on error.
   */
  public long nextTime(Context context) {
    long now=System.currentTimeMillis();
    List times=new ArrayList();
    try {
      // Instances overlapping the week are returned with their begin and end times collected in
      // times.
      queryEvents(now,now+LOOKAHEAD_MS,times);
    } catch(Exception e) {
      return -2;
    }
    long next=-1;
    for(Object o : times) {
      long t=(Long)o;
      // Only times strictly after now count, so an event already running contributes its end but
      // not its begin. Example: now 10:00, events 9:00-11:00 and 12:00-13:00 give 11:00.
      if(t>now && (next==-1 || t<next)) next=t;
    }
    return next;
  }

  public boolean isRunning() { return observer!=null; }

  /**
   * Watches this source for changes; each (debounced) change sends message 1 to the handler.
   */
  public void start(Handler handler,Context context) {
    // A second start while running keeps the first observer and handler.
    if(observer!=null) return;
    observer=new ContentChangeObserver(context,"CalendarCheck"+source,1000L,handler);
    // The observer is registered on the authority root with descendants included, so a change
    // under any of the provider's paths reaches it.
    resolver.registerContentObserver(Uri.parse("content://"+SOURCE_AUTHORITIES[source]),true,observer);
  }

  public void stop() {
    if(observer==null) return;
    resolver.unregisterContentObserver(observer);
    // The observer is removed from the resolver first, then released. Clearing the field lets a
    // later start register afresh.
    observer.unregister();
    observer=null;
  }
}
