/*
 * Holds one task step: its code, its argument array, on/off and continue-on-error switches, an
 * optional label and an optional If condition list. It is stored as an ElementState that holds
 * only keys that differ from the defaults, and the ElementState constructor reads it back; copy
 * goes through that round trip. The setArg overloads grow the argument array through
 * ActionArg.ensure, so an index past the spec's count adds arguments of the kind the setter
 * implies.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

import java.util.List;

/**
 * One step of a task: an action code, its arguments (kinds from ActionSpecs), whether it is on, and an
 * optional condition list that must hold for it to run.
 */
public class Action implements Packable, ActionNames {

  private static final String TYPE_NAME="Action";
  private static final String KEY_CODE="code";
  private static final String KEY_OFF="off";
  private static final String KEY_CONDITIONS="if";
  private static final String KEY_CONTINUE="cont";
  private static final String KEY_LABEL="label";

  private final int code;
  private ActionArg[] args;
  private boolean on=true;
  private boolean continueOnError=false;
  private String label;
  private ConditionList conditions;
  private List menuItems;
  private String taskName;

  public Action(int code) {
    this.code=code;
    // Arguments start from the spec: one per parameter, each of the kind ActionSpecs gives for it.
    int n=ActionSpecs.getParamCount(code);
    args=new ActionArg[n];
    for(int i=0;i<n;i++)
      args[i]=new ActionArg(ActionSpecs.getParamFlag(code,i));
  }

  public Action(ElementState state) {
    state.checkVersion(TYPE_NAME,1);
    code=state.getInt(KEY_CODE);
    args=ActionArg.loadAll(state);
    // The stored flag is the negation of on, matching serialize, which writes it only for an
    // action that is off.
    on=!state.getBoolean(KEY_OFF);
    continueOnError=state.getBoolean(KEY_CONTINUE);
    label=state.getString(KEY_LABEL);
    // Conditions are rebuilt only when stored; otherwise the field stays null, which hasCondition
    // treats as no condition.
    if(state.has(KEY_CONDITIONS))
      conditions=new ConditionList(state.getState(KEY_CONDITIONS));
  }

  public final ElementState serialize(int version) {
    ElementState state=new ElementState(TYPE_NAME,1);
    state.putInt(KEY_CODE,code);
    ActionArg.saveAll(state,args,version);
    if(!on) state.putBoolean(KEY_OFF,true);
    if(continueOnError) state.putBoolean(KEY_CONTINUE,true);
    if(label!=null) state.putString(KEY_LABEL,label);
    // An empty condition list is not written, so after loading it comes back as null.
    if(hasCondition()) state.putState(KEY_CONDITIONS,conditions.serialize(version));
    return state;
  }

  /**
   * A deep copy through serialize; menu items and the task name are shared.
   */
  public final Action copy() {
    // Reading back the version 0 state gives fresh fields; args is then replaced by copyAll, so
    // each argument, and each plug-in bundle in it, is the copy's own.
    Action a=new Action(serialize(0));
    a.args=ActionArg.copyAll(args);
    a.menuItems=menuItems;
    a.taskName=taskName;
    return a;
  }

  public final int getCode() { return code; }

  public final int getArgCount() { return args.length; }

  /**
   * 0 int, 1 string, 2 app, 3 boolean, 4 icon, 5 plug-in bundle.
   */
  public final int getArgType(int i) { return args[i].getKind(); }

  public final ActionArg getArg(int i) { return args[i]; }

  public final ActionArg getIntArg(int i) { return args[i]; }

  public final ActionArg.Text getStringArg(int i) { return args[i].asText(); }

  public final ActionArg.Flag getBoolArg(int i) { return args[i].asFlag(); }

  public final void setArg(int i,int value) {
    // Growing uses kind 0, so setting an int past the end adds int arguments; an existing argument
    // keeps its kind.
    args=ActionArg.ensure(args,i,0);
    args[i].setValue(value);
  }

  /**
   * On an int argument, text that isn't a number is a %variable that stands for the number.
   */
  public final void setArg(int i,String value) {
    args=ActionArg.ensure(args,i,1);
    // Non-int arguments take the text as it is. An int argument takes a number: " 42 " becomes 42
    // after trim, while "%count" fails to parse and is kept as a variable.
    if(args[i].getKind()!=0)
      args[i].setText(value);
    else {
      try {
        args[i].setValue(Integer.parseInt(value.trim()));
      } catch(NumberFormatException e) {
        args[i].setVariable(value);
      }
    }
  }

  public final void setArg(int i,boolean value) {
    args=ActionArg.ensure(args,i,3);
    args[i].setTrue(value);
  }

  /**
   * Puts a copy of another action's argument at i.
   */
  public final void setArg(int i,ActionArg arg) {
    args=ActionArg.ensure(args,i,arg.getKind());
    // The slot is replaced by a copy, so later edits to either action don't reach the other;
    // ensure only matters when i is past the end.
    args[i]=arg.copy();
  }

  public final void setAppArg(int i,String pkg,String cls,String label) {
    args=ActionArg.ensure(args,i,2);
    args[i].setApp(pkg,cls,label);
  }

  public final void setOn(boolean on) { this.on=on; }

  public final boolean isOn() { return on; }

  /**
   * Whether the task goes on to the next action when this one fails.
   */
  public final boolean isContinueOnError() { return continueOnError; }

  public final void setContinueOnError(boolean value) { continueOnError=value; }

  /**
   * The label a Goto can jump to, or null.
   */
  public final String getLabel() { return label; }

  public final void setLabel(String value) { label=value; }

  public final void setConditions(ConditionList list) { conditions=list; }

  public final boolean hasCondition() { return conditions!=null && conditions.size()>0; }

  public final ConditionList getConditions() { return conditions; }

  /**
   * The menu items a Menu action keeps (null until set). They live with the action in memory only.
   */
  public final List getMenuItems() { return menuItems; }

  public final void setMenuItems(List items) { menuItems=items; }

  /**
   * The name of the task this action was loaded into, or null.
   */
  public final String getTaskName() { return taskName; }

  final void setTaskName(String name) { taskName=name; }

  /**
   * The action's name followed by its arguments' text.
   */
  public final String getDescription(Resources res) {
    // For example, an action named Wait with argument texts "5" and "%x" gives "Wait (5, %x)".
    // With no arguments only the name appears, without parentheses, and a null text shows as
    // nothing.
    StringBuilder sb=new StringBuilder(ActionSpecs.getActionName(code));
    for(int i=0;i<args.length;i++) {
      sb.append(i==0 ? " (" : ", ");
      String t=args[i].getText();
      sb.append(t==null ? "" : t);
      if(i==args.length-1) sb.append(')');
    }
    return sb.toString();
  }
}
