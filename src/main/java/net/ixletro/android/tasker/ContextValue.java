/*
 * Models a profile's time context as a start and an end minute of the day, each either fixed or
 * read from a named variable, and stores and restores them through ElementState. isSatisfied works
 * out whether the current minute falls in the span. refresh, needsCheck and reset form a cycle:
 * refresh records the match and any change, needsCheck reports it, and reset clears it.
 * nextTrigger computes the next calendar time at which a start or end minute comes round.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;

import java.util.Calendar;

/**
 * The time context of a profile (slot 1): a span of the day from a start minute to an end minute (the
 * span may wrap past midnight), or a single instant when there is no end. Either end may be taken
 * from a variable whose value is a time such as "17.30".
 */
public class ContextValue extends PluginEvent implements Packable {

  private static final String TYPE_NAME="Time";
  private static final String KEY_FROM="from";
  private static final String KEY_TO="to";
  private static final String KEY_FROM_VAR="fromv";
  private static final String KEY_TO_VAR="tov";

  // minutes of the day, -1 for none
  private int fromMinute=-1;
  /**
   * When fromVar or toVar is set, it takes precedence over the matching minute field.
   */
  private int toMinute=-1;
  private String fromVar;
  private String toVar;
  // the match changed since the last reset
  private boolean changed;

  public ContextValue(ElementState state) {
    super(1);
    state.checkVersion(TYPE_NAME,1);
    // Absent keys read as -1, the same value serialize leaves unwritten, so a round trip keeps an
    // unset end unset.
    fromMinute=state.has(KEY_FROM) ? state.getInt(KEY_FROM) : -1;
    toMinute=state.has(KEY_TO) ? state.getInt(KEY_TO) : -1;
    fromVar=state.getString(KEY_FROM_VAR);
    toVar=state.getString(KEY_TO_VAR);
    super.readState(state);
  }

  /** A time context with no end set yet (the time picker fills it). */
  public ContextValue() { super(1); }

  /** Sets the start: a minute of the day (-1 for none), or the variable holding the time (null for none). */
  public final void setFrom(int minute,String var) {
    fromMinute=minute;
    fromVar=var;
  }

  /** Sets the end, as setFrom. */
  public final void setTo(int minute,String var) {
    toMinute=minute;
    toVar=var;
  }

  public final String getFromVar() { return fromVar; }

  public final String getToVar() { return toVar; }

  public final ElementState serialize(int version) {
    ElementState state=new ElementState(TYPE_NAME,1);
    // Negative minutes are skipped, so "none" is stored by leaving the key out.
    if(fromMinute>=0) state.putInt(KEY_FROM,fromMinute);
    if(toMinute>=0) state.putInt(KEY_TO,toMinute);
    if(fromVar!=null) state.putString(KEY_FROM_VAR,fromVar);
    if(toVar!=null) state.putString(KEY_TO_VAR,toVar);
    super.writeState(state);
    return state;
  }

  /**
   * The copy is made by serializing and reading back, so it carries the minutes, the variables and
   * whatever writeState stores.
   */
  @Override
  public final PluginEvent duplicate() { return new ContextValue(serialize(0)); }

  private static String formatMinute(int m) {
    // For example, 1050 gives "17:30", and -1 gives "", which describe reads as a missing end.
    return m<0 ? "" : String.format("%02d:%02d",m/60,m%60);
  }

  @Override
  public final String describe(Resources res) {
    String from=fromVar!=null ? fromVar : formatMinute(fromMinute);
    String to=toVar!=null ? toVar : formatMinute(toMinute);
    // A variable end shows its name, not its current value.
    return to.length()==0 ? from : from+" - "+to;
  }

  /**
   * Time contexts compare by start minute.
   */
  @Override
  public int compareTo(Object other) {
    if(!(other instanceof ContextValue)) return 0;
    return Integer.valueOf(fromMinute).compareTo(((ContextValue)other).fromMinute);
  }

  /**
   * A variable's value "H.MM" or "H:MM" as a minute of the day; -1 when unset or not a time.
   */
  private static int minuteOfVar(Context context,String var) {
    // Colons become dots so both forms parse alike. "17.30" gives h=17, m=30, so 1050. "9" gives
    // 540. "7.5" gives 7*60+5=425, since the part after the dot is read as whole minutes.
    String v=TaskerVariables.getValueOrEmpty(context,var).trim().replace(':','.');
    int dot=v.indexOf('.');
    try {
      int h=Integer.parseInt(dot<0 ? v : v.substring(0,dot));
      int m=dot<0 ? 0 : Integer.parseInt(v.substring(dot+1));
      if(h<0 || h>23 || m<0 || m>59) return -1;
      return h*60+m;
    } catch(NumberFormatException e) {
      return -1;
    }
  }

  /**
   * A variable that doesn't parse yields -1, so it counts as having no start.
   */
  private int from(Context context) { return fromVar!=null ? minuteOfVar(context,fromVar) : fromMinute; }

  private int to(Context context) { return toVar!=null ? minuteOfVar(context,toVar) : toMinute; }

  /**
   * With a start and no end the context is an instant, which holds during its minute.
   */
  public final boolean isInstant() { return toMinute<0 && toVar==null; }

  public final boolean usesVariable(String name) {
    return name.equals(fromVar) || name.equals(toVar);
  }

  /**
   * Whether now lies in the span: from the start minute up to, not including, the end minute.
   */
  public final boolean isSatisfied(Context context) {
    Calendar now=CalendarCheck.now();
    int t=now.get(Calendar.HOUR_OF_DAY)*60+now.get(Calendar.MINUTE);
    int from=from(context);
    // An instant never looks at its end, even when a stale end variable is present.
    int to=isInstant() ? -1 : to(context);
    // With neither edge known, a span holds all day, while an instant never holds.
    if(from<0 && to<0) return !isInstant();
    if(isInstant()) return t==from;
    if(from<0) return t<to;
    if(to<0) return t>=from;
    if(from<=to) return t>=from && t<to;
    // Here the span wraps past midnight. With from=1320 (22:00) and to=360 (06:00), t=30 matches
    // because t<to, and t=720 does not.
    return t>=from || t<to;
  }

  /**
   * Takes the match for now, noting a change.
   */
  public final void refresh(Context context) {
    boolean now=isSatisfied(context);
    // changed stays set across later refreshes until reset clears it.
    if(now!=matched) changed=true;
    matched=now;
  }

  /**
   * True after a refresh changed the match, and for an instant during its minute.
   */
  public final boolean needsCheck(Context context) {
    return changed || (isInstant() && matched);
  }

  /**
   * Ends a check; an instant is over once checked.
   */
  public final void reset() {
    changed=false;
    // Clearing the match makes needsCheck false again until the next refresh.
    if(isInstant()) matched=false;
  }

  /**
   * The next time after start (moved on by the given days and minutes first) at which the context's
   * start or end minute comes round, at second 0; a day later when it has neither; midnight when
   * there is no time context (cv null).
   */
  public static Calendar nextTrigger(Context context,Calendar start,ContextValue cv,int addDays,int addMinutes) {
    Calendar base=(Calendar)start.clone();
    base.add(Calendar.DAY_OF_MONTH,addDays);
    base.add(Calendar.MINUTE,addMinutes);
    Calendar best=null;
    // without a time context (a profile of days only) the match changes at midnight
    int[] edges=cv==null ? new int[] {0} : new int[] {cv.from(context),cv.isInstant() ? -1 : cv.to(context)};
    for(int edge : edges) {
      if(edge<0) continue;
      Calendar c=(Calendar)base.clone();
      c.set(Calendar.HOUR_OF_DAY,edge/60);
      c.set(Calendar.MINUTE,edge%60);
      c.set(Calendar.SECOND,0);
      c.set(Calendar.MILLISECOND,0);
      // An edge at or before base moves to the next day. With base at 18:00 and an edge of 17:30,
      // the result is 17:30 the following day.
      if(!c.after(base)) c.add(Calendar.DAY_OF_MONTH,1);
      if(best==null || c.before(best)) best=c;
    }
    // This covers no usable edge, for example a variable start that doesn't parse.
    if(best==null) {
      best=base;
      best.add(Calendar.DAY_OF_MONTH,1);
    }
    return best;
  }

  // as the main screen checks a new time context

  public final boolean isFromSet() { return fromMinute>=0 || fromVar!=null; }

  public final boolean isToSet() { return toMinute>=0 || toVar!=null; }

  /**
   * These resolve variables at the moment of the call, so they return -1 for an unset or
   * unparsable value.
   */
  public final int getFromMinutes(Context context) { return from(context); }

  public final int getToMinutes(Context context) { return to(context); }
}
