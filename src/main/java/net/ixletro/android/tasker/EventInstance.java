/*
 * Holds a profile's event condition and a fired event in the same shape, so matches can compare
 * the two argument by argument. The arguments are an ActionArg array sized and typed from
 * EventSpecs for the code. The setters pass their index and kind (0 number, 1 text, 2 app, 5
 * bundle) to ActionArg.ensure and keep the array it returns. State round-trips through
 * ElementState: serialize writes the code, the arguments, the priority and the abort flag before
 * the PluginEvent part, and the ElementState constructor reads them back in that order.
 */
package net.ixletro.android.tasker;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * An event: the event context of a profile (slot 7), or an event that just happened and is matched
 * against those contexts. It holds the event code, its arguments (kinds from EventSpecs), a priority
 * index and whether an ordered broadcast is aborted after it.
 */
public class EventInstance extends PluginEvent implements Packable, ActionNames {

  private static final String TYPE_NAME="Event";
  private static final String KEY_CODE="code";
  private static final String KEY_PRIORITY="pri";
  private static final String KEY_ORDERED="abort";

  private int code;
  private ActionArg[] args;
  private int priority;
  private boolean ordered;

  public EventInstance(int code) {
    super(7);
    this.code=code;
    // a code without a spec starts with no arguments; setting one adds it
    int n=EventSpecs.isPluginCode(code) || EventSpecs.hasEventSpec(code) ? EventSpecs.getArgCount(code) : 0;
    args=new ActionArg[n];
    for(int i=0;i<n;i++)
      args[i]=new ActionArg(EventSpecs.getArgType(code,i));
  }

  public EventInstance(ElementState state) {
    super(7);
    state.checkVersion(TYPE_NAME,1);
    code=state.getInt(KEY_CODE);
    args=ActionArg.loadAll(state);
    priority=state.getInt(KEY_PRIORITY);
    ordered=state.getBoolean(KEY_ORDERED);
    super.readState(state);
  }

  public final ElementState serialize(int version) {
    ElementState state=new ElementState(TYPE_NAME,1);
    state.putInt(KEY_CODE,code);
    ActionArg.saveAll(state,args,version);
    // Priority and abort are written only when they differ from 0 and false.
    if(priority!=0) state.putInt(KEY_PRIORITY,priority);
    if(ordered) state.putBoolean(KEY_ORDERED,true);
    super.writeState(state);
    return state;
  }

  @Override
  public final PluginEvent duplicate() {
    // The copy is rebuilt from serialize(0), which carries the code, priority, abort flag and
    // PluginEvent state. It then takes its arguments from ActionArg.copyAll instead of from the
    // reloaded state.
    EventInstance e=new EventInstance(serialize(0));
    e.args=ActionArg.copyAll(args);
    return e;
  }

  public final int getCode() { return code; }

  public final String getLabel() { return EventSpecs.getEventLabel(code); }

  @Override
  public final String describe(Resources res) {
    return describeArgs(res,getLabel(),args);
  }

  @Override
  protected final String[] optionsOf(Resources res,int i) {
    int id=EventSpecs.getArgOptionsResource(code,i);
    return id==-1 ? null : ResourceStrings.getStringArray(res,id);
  }

  @Override
  protected final String argLabel(Resources res,int i) { return getArgLabel(res,i); }

  /**
   * Events compare by code.
   */
  @Override
  public int compareTo(Object other) {
    // Anything that is not an EventInstance compares as equal.
    if(!(other instanceof EventInstance)) return 0;
    // Example: codes 12 and 30 give a negative result, so the lower code sorts first.
    return Integer.valueOf(code).compareTo(((EventInstance)other).code);
  }

  /**
   * The priority index: a position in the event priority list, 0 for the first.
   */
  public final int getPriority() { return priority; }

  public final boolean isOrdered() { return ordered; }

  public final int getArgCount() { return args.length; }

  public final int getArgType(int i) { return args[i].getKind(); }

  public final ActionArg getArg(int i) { return args[i]; }

  /**
   * Returns the same ActionArg as getArg.
   */
  public final ActionArg getIntArg(int i) { return args[i]; }

  public final ActionArg.Text getStringArg(int i) { return args[i].asText(); }

  public final ReconProvider getPluginArg(int i) { return new ReconProvider(args[i].getBundle()); }

  /**
   * Changes the event type; the arguments start afresh with the new type's kinds.
   */
  public final void setCode(int newCode) {
    // A throwaway instance supplies the argument array for the new code. Old argument values are
    // dropped, while the priority, abort flag and PluginEvent state stay.
    EventInstance fresh=new EventInstance(newCode);
    code=newCode;
    args=fresh.args;
  }

  public final void setPriority(int index) { priority=index; }

  public final void setAbort(boolean abort) { ordered=abort; }

  public final String getArgLabel(Resources res,int i) { return EventSpecs.getArgName(res,code,i); }

  public final AppArg getAppArg(int i) { return new AppArg(args[i]); }

  public final int getArgValue(int i) { return args[i].getValue(); }

  /** The event type's help page name, null when it has none. */
  public final String getHelpTopic() { return EventSpecs.getEventName(code); }

  public final void setBundleArg(int i,Bundle value) {
    // 5 is the kind given for a bundle argument; the array that ensure returns replaces args.
    args=ActionArg.ensure(args,i,5);
    args[i].setBundle(value);
  }

  /** Sets a string argument (PluginRegistry.setActionNames fills a plug-in's package and name so). */
  public final void setArg(int i,String value) { setStringArg(i,value); }

  public final void setIntArg(int i,int value) {
    args=ActionArg.ensure(args,i,0);
    args[i].setValue(value);
  }

  public final void setStringArg(int i,String value) {
    args=ActionArg.ensure(args,i,1);
    args[i].setText(value);
  }

  public final void setAppArg(int i,String pkg,String cls,String label) {
    args=ActionArg.ensure(args,i,2);
    args[i].setApp(pkg,cls,label);
  }

  /**
   * Ends a match: the event context is no longer active.
   */
  public final void reset() { setActive(false); }

  /**
   * Whether the event that happened fits this event context: the same code, and each argument set
   * here fits the happened one. A non-empty text is a pattern for the happened text (a file's is a
   * path, which also takes the files in that folder), numbers and switches must be equal (an option
   * left at a first choice "Any" and a number left empty fit every value), an app must
   * be the same package. Variable or plug-in arguments aren't
   * compared here.
   */
  public final boolean matches(EventInstance happened,Context context,ContentResolver cr) {
    if(happened.code!=code) return false;
    // Only the positions both events have are compared; extra arguments on either side never cause
    // a mismatch.
    for(int i=0;i<args.length && i<happened.args.length;i++) {
      ActionArg want=args[i];
      ActionArg got=happened.args[i];
      switch(want.getKind()) {
        case 0:
          // a typed number left empty (stored as 0) fits every value
          if(!want.isVariable() && want.getValue()!=got.getValue() && !choseAny(context.getResources(),i,want)
              && !(want.getValue()==0 && EventSpecs.getArgOptionsResource(code,i)==-1)) return false;
          break;
        case 1:
          String pattern=want.getText();
          // A null or empty pattern fits any text, even none; a set pattern fails against a
          // missing text.
          if(pattern!=null && pattern.length()>0) {
            String value=got.getText();
            // Data type "f" marks a file argument, which is matched as a path.
            boolean path=EventSpecs.hasEventSpec(code) && "f".equals(EventSpecs.getArgDataType(code,i));
            if(value==null || !(path ? GlobMatcher.matchesPath(pattern,value) : GlobMatcher.matches(pattern,value))) return false;
          }
          break;
        case 2:
          String pkg=want.getPackage();
          if(pkg!=null && pkg.length()>0 && !pkg.equals(got.getPackage())) return false;
          break;
        case 3:
          // Switches have no wildcard: both sides must agree.
          if(want.isTrue()!=got.isTrue()) return false;
          // Other kinds, such as bundles, pass without a check.
          break;
      }
    }
    return true;
  }

  /**
   * The event's values as the task's parameter variables, the first argument as parameter 1.
   */
  public final Bundle toBundle(Resources res) {
    Bundle b=new Bundle();
    for(int i=0;i<args.length;i++) {
      String t=args[i].getText();
      // Arguments without text are skipped but keep their numbers: a null first argument followed
      // by a text second one gives only parameter 2.
      if(t!=null) b.putString(BundleVarStore.paramVarName(i+1),t);
    }
    return b;
  }
}
