/*
 * Decides whether one profile state holds, from the values the monitor reports for its code. A
 * state is built by the editor or read back from an ElementState, and serialize writes it back the
 * same way. resolve() takes a snapshot of the text arguments with their variables replaced, and
 * textOf prefers that snapshot over the raw text. matches() runs holds() and then setActive, which
 * also stamps checkTime. Bluetooth devices and wifi scans are tested through matchesDevice,
 * ignoresSignalLevel and matchesUntilScanned. The profile slot is kept only in memory.
 */
package net.ixletro.android.tasker;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

/**
 * A state context of a profile (slots 4 to 6): a state code from StateTable with its arguments. It is
 * active while the device reports a value that fits the arguments; codes of 1000 and up are plug-in
 * conditions whose answer comes back by broadcast.
 */
public class ActivationState extends PluginEvent implements Packable, ActionNames {

  private static final String TYPE_NAME="State";
  private static final String KEY_CODE="code";

  private final int code;
  private ActionArg[] args;
  // text arguments with their variables replaced, set by resolve()
  private String[] resolved;
  /**
   * Milliseconds of the last setActive call; 0 before any call and after clearCheckTime.
   */
  private long checkTime;

  /** A new state of code with the given arguments (the state editor's choice). */
  public ActivationState(int code,ActionArg[] args) {
    super(4);
    this.code=code;
    this.args=args;
  }

  public ActivationState(ElementState state) {
    super(4);
    // The stored element is checked against type State, version 1, before any field is read.
    state.checkVersion(TYPE_NAME,1);
    code=state.getInt(KEY_CODE);
    args=ActionArg.loadAll(state);
    super.readState(state);
  }

  public final ElementState serialize(int version) {
    ElementState state=new ElementState(TYPE_NAME,1);
    state.putInt(KEY_CODE,code);
    ActionArg.saveAll(state,args,version);
    super.writeState(state);
    return state;
  }

  @Override
  public final PluginEvent duplicate() {
    // The copy goes through serialize, so only saved data carries over: its slot starts again at 4
    // and it has no resolved texts. Its args are then replaced with ActionArg.copyAll copies.
    ActivationState s=new ActivationState(serialize(0));
    s.args=ActionArg.copyAll(args);
    return s;
  }

  @Override
  public final String describe(Resources res) {
    return describeArgs(res,StateTable.getNameFor(code),args);
  }

  @Override
  protected final String[] optionsOf(Resources res,int i) { return StateTable.getValueOptions(res,code,i); }

  @Override
  protected final String argLabel(Resources res,int i) {
    // State 165 takes its argument labels from StateTable.variableValueSpec instead of from its
    // own entry.
    return ResourceStrings.getString(res,(code==165 ? StateTable.variableValueSpec : StateTable.getSpec(code)).getArgLabelRes(i),new Object[0]);
  }

  /**
   * States compare by code.
   */
  @Override
  public int compareTo(Object other) {
    // Anything that isn't an ActivationState compares as equal.
    if(!(other instanceof ActivationState)) return 0;
    // Sorts ascending by code: a state of code 10 comes before one of code 30.
    return Integer.valueOf(code).compareTo(((ActivationState)other).code);
  }

  public final int getCode() { return code; }

  public final int getArgCount() { return args.length; }

  public final ActionArg getArg(int i) { return args[i]; }

  public final ActionArg.Flag getBoolArg(int i) { return args[i].asFlag(); }

  public final ActionArg.Text getStringArg(int i) { return args[i].asText(); }

  /**
   * The text of argument i with its variables replaced.
   */
  public final String getStringArg(Context context,int i) {
    String t=args[i].getText();
    // A missing text yields an empty string, never null.
    return t==null ? "" : TaskerVariables.substituteVars(context,t);
  }

  public final ReconProvider getPluginArg(int i) { return new ReconProvider(args[i].getBundle()); }

  /** Sets a text argument (a plug-in condition's package and name). */
  public final void setArg(int i,String value) { args[i].setText(value); }

  /**
   * The answer time is kept, so callers can tell which states answered since a given time.
   */
  @Override
  public void setActive(boolean active) {
    super.setActive(active);
    // The time is taken on every call, whether or not the active flag changed, so every state that
    // matches() checks gets stamped.
    checkTime=System.currentTimeMillis();
  }

  public final long getCheckTime() { return checkTime; }

  public final void clearCheckTime() { checkTime=0; }

  /**
   * Replaces the variables of the text arguments now, for matching later without a Context.
   */
  public final void resolve() {
    Context c=ContextHolder.get();
    // This is a snapshot: variables changed later are not seen until resolve() runs again. Without
    // a held Context the texts are kept as written, and a null text stays null.
    resolved=new String[args.length];
    for(int i=0;i<args.length;i++) {
      String t=args[i].getText();
      resolved[i]=(t==null || c==null) ? t : TaskerVariables.substituteVars(c,t);
    }
  }

  private String textOf(int i) {
    // Before resolve() runs, or for an index past the snapshot, the raw text is used.
    return resolved!=null && i<resolved.length ? resolved[i] : args[i].getText();
  }

  /**
   * Whether a text argument refers to the variable.
   */
  public final boolean refersTo(String varName) {
    for(ActionArg a : args)
      if(a.getKind()==1 && TaskerVariables.containsVarRef(a.getText(),varName,true)) return true;
    return false;
  }

  /**
   * The %variables that the text arguments use.
   */
  public final String[] getVarNames() { return ActionArg.varNames(args); }

  /**
   * Takes the values the monitor reports for this state's code (see MonitorService.checkMatchStates)
   * and sets the state active when they fit its arguments. Returns whether that changed.
   */
  public final boolean matches(Context context,String[] firstValues,String[] secondValues,String[] thirdValues) {
    boolean now=holds(context,firstValues,secondValues,thirdValues);
    // Taken before setActive is called, so it compares the new verdict with the one from the
    // previous check.
    boolean changed=now!=matched;
    setActive(now);
    return changed;
  }

  private int intOf(Context context,int i) {
    ActionArg a=args[i];
    // A fixed value is returned as is. A variable is replaced and trimmed before parsing, so " 42
    // " gives 42, and a value that isn't a whole number gives 0.
    if(!a.isVariable()) return a.getValue();
    try {
      return Integer.parseInt(TaskerVariables.substituteVars(context,a.getVariable()).trim());
    } catch(NumberFormatException e) {
      return 0;
    }
  }

  private static boolean isTrue(String[] values) {
    // Only an exact lowercase "true" in the first element counts; null, an empty array or "True"
    // do not.
    return values!=null && values.length>0 && "true".equals(values[0]);
  }

  /**
   * Flag states: the choice argument (0 any, then one per flag) picks the flag that must be set.
   * On/off states: argument 0 is 0 off, 1 on. Level states: the first value lies within the From and
   * To arguments. Wifi connected: SSID (without the platform's quotes), MAC and IP patterns against
   * the connection's values in that order (none while not connected). Verdicts the monitor works
   * out itself (BT near, calendar, wifi near) come as "true"/"false". Cells near: the current cell is
   * one of argument 0's lines and none of argument 1's. States without arguments hold
   * while their flag is set. Otherwise argument 0 is tested against the first array, 1 against the
   * second and 2 against the third; an option left at a first choice "Any", or an empty pattern,
   * fits every value. A state whose array is null (nothing known yet) or empty fits none.
   */
  private boolean holds(Context context,String[] firstValues,String[] secondValues,String[] thirdValues) {
    // Index i pairs argument i with the i-th array, both in the flag choice and in the generic
    // loop below.
    String[][] values={firstValues,secondValues,thirdValues};
    switch(code) {
      case 10: case 30: case 80:
        // With no arguments the choice is 0, which means any flag.
        int choice=args.length>0 ? args[0].getValue() : 0;
        // Choice 2 needs the second array to say "true"; a choice above 3 has no array and never
        // holds.
        if(choice>0) return choice<=3 && isTrue(values[choice-1]);
        return isTrue(firstValues) || isTrue(secondValues) || isTrue(thirdValues);
      case 2: case 123:
        // Holds when the first value's truth equals argument 0 being 1: {"false"} with argument 0
        // at 0 holds, {"true"} with it at 0 does not.
        return firstValues!=null && isTrue(firstValues)==(args.length>0 && args[0].getValue()==1);
      case 103: case 104: case 106: case 140: case 145: case 180: case 185:
        // State 106 keeps From and To in arguments 1 and 2, after its axis choice; the other level
        // states keep them in arguments 0 and 1.
        int from=code==106 ? 1 : 0;
        if(firstValues==null || firstValues.length==0 || args.length<from+2) return false;
        try {
          float v=Float.parseFloat(firstValues[0]);
          // the magnetic field's only axis choice is Total, the strength of the x, y, z field
          if(code==106 && firstValues.length>2)
            v=(float)Math.sqrt(v*v+Math.pow(Float.parseFloat(firstValues[1]),2)+Math.pow(Float.parseFloat(firstValues[2]),2));
          // Both bounds are inclusive whole numbers: with From 20 and To 30, a reading of 30.0
          // holds and 30.5 does not. For state 106, axes of 3, 4 and 0 give a strength of 5.
          return v>=intOf(context,from) && v<=intOf(context,from+1);
        } catch(NumberFormatException e) {
          // A reading that isn't a number fails the state.
          return false;
        }
      case 160:
        if(firstValues==null) return false;
        // Pattern i is tested against value i, stopping at the shorter of the two arrays; an empty
        // pattern skips its value.
        for(int i=0;i<args.length && i<firstValues.length;i++) {
          String pattern=textOf(i);
          String value=firstValues[i];
          // the platform reports a named SSID in quotes
          if(i==0 && value!=null && value.length()>1 && value.startsWith("\"") && value.endsWith("\""))
            value=value.substring(1,value.length()-1);
          if(pattern!=null && pattern.length()>0 && (value==null || !GlobMatcher.matches(pattern,value)))
            return false;
        }
        return true;
      case 4: case 5: case 170:
        return isTrue(firstValues);
      case 40:
        // type 0 incoming, 1 outgoing, 2 either: that call's number (empty when there is none) fits the pattern
        int type=args[0].getValue();
        // Type 0 tests only the incoming number, type 1 only the outgoing one, and type 2 either;
        // argument 1 is the pattern for both.
        return (type!=1 && fitsNumber(firstValues,textOf(1))) || (type!=0 && fitsNumber(secondValues,textOf(1)));
      case 105:
        // the press count of each button, in the order of the button choices; the switches say what the
        // monitor does with a press, not when the state holds
        int button=args[0].getValue();
        // A button index past the reported counts fails.
        return firstValues!=null && button<firstValues.length && AppUtil.parseInt(firstValues[button])>0;
      case 110:
        // network type 1 2G, 2 and 3 3G, 4 4G (0 none); the switch for that type is on
        int net=firstValues==null || firstValues.length==0 ? 0 : AppUtil.parseInt(firstValues[0]);
        // Net 1 reads switch 0, net 2 or 3 reads switch 1, and net 4 and up reads switch 2; net 0
        // never holds.
        return net>0 && args[net==1 ? 0 : net<4 ? 1 : 2].isTrue();
      case 122:
        // Configuration.orientation: 1 portrait, 2 landscape
        return firstValues!=null && firstValues.length>0 && String.valueOf(intOf(context,0)+1).equals(firstValues[0]);
      case 165:
        // the variable (its name, as Is Set needs it), the operator of the If conditions, the value
        Operator op=Operator.values()[args[1].getValue()];
        return new Condition(op,args[0].getText(),textOf(2)).evaluate(context,false,op,null);
      case 7:
        // the cell the phone is on is one of the cells listed, one a line
        String cells=textOf(0);
        if(firstValues==null || cells==null) return false;
        String ignored=args.length>1 ? textOf(1) : null;
        for(String v : firstValues)
          if(GlobMatcher.matches(cells.replace('\n','/'),v)
             && (ignored==null || ignored.length()==0 || !GlobMatcher.matches(ignored.replace('\n','/'),v))) return true;
        return false;
    }
    if(args.length==0) return isTrue(firstValues);
    for(int i=0;i<values.length && i<args.length;i++) {
      // nothing known yet: the state doesn't hold
      if(values[i]==null) return false;
      ActionArg a=args[i];
      boolean fits=false;
      switch(a.getKind()) {
        case 0:
          if(values[i].length>0 && choseAny(context.getResources(),i,a)) fits=true;
          // A choice compares as its decimal text: a value of 2 needs "2" among the reported
          // values.
          String want=a.isVariable() ? TaskerVariables.substituteVars(context,a.getVariable()) : String.valueOf(a.getValue());
          for(String v : values[i]) if(want.equals(v)) fits=true;
          break;
        case 3:
          // A switch compares as the text "true" or "false".
          for(String v : values[i]) if(String.valueOf(a.isTrue()).equals(v)) fits=true;
          break;
        default:
          String pattern=textOf(i);
          // An empty pattern still needs at least one reported value.
          if(pattern==null || pattern.length()==0) fits=values[i].length>0;
          else for(String v : values[i]) if(v!=null && GlobMatcher.matches(pattern,v)) fits=true;
      }
      // Every tested argument must fit; arguments past the third are never tested.
      if(!fits) return false;
    }
    return true;
  }

  /** A call's number is known (not empty) and fits the pattern; an empty pattern fits any number. */
  private static boolean fitsNumber(String[] values,String pattern) {
    if(values==null || values.length==0 || TextUtils.isEmpty(values[0])) return false;
    return TextUtils.isEmpty(pattern) || GlobMatcher.matches(pattern,values[0]);
  }

  /**
   * A Bluetooth device fits when its name fits argument 0 and its address fits argument 1 (empty
   * patterns fit any), and its major class is the one argument 2 chose (BluetoothHelper.getLabels).
   */
  public final boolean matchesDevice(Context context,BluetoothDevice device) {
    return fitsDevice(device.getName(),device.getAddress(),DeviceRecord.majorClassOf(device));
  }

  public final boolean matchesDevice(Context context,DeviceRecord device) {
    // The record's key serves as the device address.
    return fitsDevice(device.getName(),device.getKey(),device.getMajorClass());
  }

  private boolean fitsDevice(String name,String address,int majorClass) {
    // A class choice of 0 fits any device. Choice n needs the major class n shifted left by 8, so
    // choice 2 needs 512.
    if(args.length>2 && args[2].getValue()>0 && majorClass!=args[2].getValue()<<8) return false;
    String namePattern=textOf(0);
    String addressPattern=args.length>1 ? textOf(1) : null;
    if(namePattern!=null && namePattern.length()>0 && (name==null || !GlobMatcher.matches(namePattern,name)))
      return false;
    if(addressPattern!=null && addressPattern.length()>0 && (address==null || !GlobMatcher.matches(addressPattern,address)))
      return false;
    return true;
  }

  /**
   * Wifi near (170): a minimum level (argument 3) of 0 puts no limit on the signal.
   */
  public final boolean ignoresSignalLevel() { return args.length<=3 || args[3].getValue()==0; }

  /**
   * Wifi near (170) with no SSID, MAC or other-SSID pattern fits any network, so it holds while
   * no scan has come in yet.
   */
  public final boolean matchesUntilScanned() {
    // Only the first three arguments are looked at, so argument 3, the minimum level, does not
    // count.
    for(int i=0;i<3 && i<args.length;i++) {
      String t=textOf(i);
      if(t!=null && t.length()>0) return false;
    }
    return true;
  }

  /** The profile slot (4-6) the state goes in; not saved, the profile keeps it by slot. */
  private int slot=4;

  public final void setConditionType(int slot) { this.slot=slot; }

  public final int getSlot() { return slot; }
}
