/*
 * Stores one argument's value in fields chosen by its kind and converts it to and from
 * ElementState. serialize writes only fields that differ from their defaults, plus the int
 * whenever valueSet says one was given; the ElementState constructor reads them back and derives
 * valueSet from whether the int key is present. Text and Flag are views on the enclosing argument.
 * The static helpers grow, save, load and copy the argument arrays of the owning objects, using
 * the key argc and the indexed arg keys.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;

/**
 * One argument of an action, event or state. Its kind is 0 int, 1 string, 2 app, 3 boolean, 4 icon or
 * 5 plug-in bundle. An int argument may hold a %variable instead of a number.
 */
public class ActionArg implements Packable {

  private static final String TYPE_NAME="Arg";
  private static final String KEY_KIND="kind";
  private static final String KEY_INT="int";
  private static final String KEY_TEXT="text";
  private static final String KEY_FLAG="flag";
  private static final String KEY_VAR="var";
  private static final String KEY_CLASS="cls";
  private static final String KEY_LABEL="label";
  private static final String KEY_BUNDLE="bundle";

  private final int kind;
  private int intValue;
  // string value; the package for an app argument; the icon name for an icon argument
  private String text;
  private boolean flag;
  private String variable;
  private String className;
  private String label;
  private Bundle bundle;
  // an int value was given (0 included), as opposed to the default 0
  private boolean valueSet;

  public ActionArg(int kind) {
    this.kind=kind;
    // String, app and icon arguments start with empty text rather than null, so getText and
    // getPackage of a new one don't return null.
    if(kind==1 || kind==2 || kind==4) text="";
  }

  public ActionArg(ElementState state) {
    state.checkVersion(TYPE_NAME,1);
    kind=state.getInt(KEY_KIND);
    intValue=state.getInt(KEY_INT);
    // The presence of the int key stands for a given value, so a stored 0 still counts as set.
    valueSet=state.has(KEY_INT);
    text=state.getString(KEY_TEXT);
    flag=state.getBoolean(KEY_FLAG);
    variable=state.getString(KEY_VAR);
    className=state.getString(KEY_CLASS);
    label=state.getString(KEY_LABEL);
    bundle=state.getBundle(KEY_BUNDLE);
  }

  public final ElementState serialize(int version) {
    ElementState state=new ElementState(TYPE_NAME,1);
    state.putInt(KEY_KIND,kind);
    // A nonzero value is written even when valueSet is false, so after loading it reads as set.
    if(intValue!=0 || valueSet) state.putInt(KEY_INT,intValue);
    if(text!=null) state.putString(KEY_TEXT,text);
    if(flag) state.putBoolean(KEY_FLAG,true);
    if(variable!=null) state.putString(KEY_VAR,variable);
    if(className!=null) state.putString(KEY_CLASS,className);
    if(label!=null) state.putString(KEY_LABEL,label);
    if(bundle!=null) state.putBundle(KEY_BUNDLE,bundle);
    return state;
  }

  public final ActionArg copy() {
    ActionArg a=new ActionArg(serialize(0));
    // The copy gets a new Bundle built from this one, so changes to its top-level entries don't
    // reach the original.
    if(bundle!=null) a.bundle=new Bundle(bundle);
    return a;
  }

  public final int getKind() { return kind; }

  public final int getValue() { return intValue; }
  public final int getInt() { return intValue; }
  public final int getIntValue() { return intValue; }

  /**
   * Setting a number drops any %variable, so getText then shows the number.
   */
  public final void setValue(int value) {
    intValue=value;
    valueSet=true;
    variable=null;
  }

  public final boolean isVariable() { return variable!=null; }

  /** An int value has been set (the default 0 doesn't count). */
  public final boolean hasValue() { return valueSet; }

  public final String getVariable() { return variable; }

  /**
   * intValue and valueSet are left as they are; getText prefers the variable while one is set.
   */
  public final void setVariable(String name) { variable=name; }

  /**
   * The value as text: the string itself, the variable or number of an int argument, "true" or
   * "false" for a boolean.
   */
  public final String getText() {
    switch(kind) {
      // An int shows its variable when it has one, otherwise the number, e.g. 0 for a new
      // argument.
      case 0: return variable!=null ? variable : String.valueOf(intValue);
      case 3: return String.valueOf(flag);
      default: return text;
    }
  }

  public final void setText(String value) { text=value; }

  /**
   * An int argument counts as true when it is nonzero; every other kind uses flag.
   */
  public final boolean isTrue() { return kind==0 ? intValue!=0 : flag; }

  public final void setTrue(boolean value) { flag=value; }

  public final String getPackage() { return text; }
  public final String getClassName() { return className; }
  public final String getLabel() { return label; }

  public final void setApp(String pkg,String cls,String label) {
    text=pkg;
    className=cls;
    this.label=label;
  }

  public final Bundle getBundle() { return bundle; }

  public final void setBundle(Bundle value) { bundle=value; }

  public final Text asText() { return new Text(); }
  public final Flag asFlag() { return new Flag(); }

  /** A string argument's view: getValue() gives the text. */
  public final class Text {
    public final String getValue() { return getText(); }
    public final String getText() { return ActionArg.this.getText(); }
  }

  /** A boolean argument's view. */
  public final class Flag {
    public final boolean getValue() { return isTrue(); }
    public final boolean isChecked() { return isTrue(); }
  }

  // Helpers for the argument arrays of Action, EventInstance and ActivationState.

  /**
   * Gives the array with an argument at index i, growing it with arguments of the given kind.
   */
  static ActionArg[] ensure(ActionArg[] args,int i,int kind) {
    // The array never shrinks. With i=1 on a 3-element array the same array comes back; with i=4
    // on 3 elements a 5-element array returns, with new arguments at 3 and 4.
    if(i<args.length) return args;
    ActionArg[] grown=new ActionArg[i+1];
    System.arraycopy(args,0,grown,0,args.length);
    for(int j=args.length;j<grown.length;j++) grown[j]=new ActionArg(kind);
    return grown;
  }

  static void saveAll(ElementState state,ActionArg[] args,int version) {
    // argc fixes the count that loadAll allocates, and each argument goes under its own indexed
    // key.
    state.putInt("argc",args.length);
    for(int i=0;i<args.length;i++)
      state.putState(ElementState.indexedKey("arg",i),args[i].serialize(version));
  }

  static ActionArg[] loadAll(ElementState state) {
    ActionArg[] args=new ActionArg[state.getInt("argc")];
    for(int i=0;i<args.length;i++)
      args[i]=new ActionArg(state.getState(ElementState.indexedKey("arg",i)));
    return args;
  }

  static ActionArg[] copyAll(ActionArg[] args) {
    ActionArg[] c=new ActionArg[args.length];
    for(int i=0;i<args.length;i++) c[i]=args[i].copy();
    return c;
  }

  /**
   * The %variables that the arguments' text refers to.
   */
  static String[] varNames(ActionArg[] args) {
    // Insertion order is kept and duplicates are dropped, so each name appears once, in order of
    // first use.
    java.util.Set names=new java.util.LinkedHashSet();
    for(ActionArg a : args) {
      // Only string text and int variables are scanned; app, icon, boolean and bundle arguments
      // add nothing.
      if(a.kind==1 && a.text!=null)
        TaskerVariables.collectVars(a.text,names,true,true);
      else if(a.kind==0 && a.variable!=null)
        TaskerVariables.collectVars(a.variable,names,true,true);
    }
    return (String[])names.toArray(new String[0]);
  }
}
