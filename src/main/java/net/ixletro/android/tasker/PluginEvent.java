/*
 * Abstract base for profile contexts. Subclasses supply describe and duplicate, and optionsOf and
 * argLabel for argument descriptions. readState and writeState persist only the shared name and
 * disabled flag, for subclasses to call from their own serialization. Static helpers map slot
 * numbers to names, icons and whether a slot is a state slot.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

/**
 * The base of a profile context: its type, an optional name, and whether it matches now.
 */
public abstract class PluginEvent implements Comparable {

  /**
   * Renaming these keys would make previously saved names and disabled flags unreadable.
   */
  private static final String KEY_NAME="cname";
  private static final String KEY_DISABLED="cdis";

  private final int type;
  private String name;
  /**
   * Protected, so subclasses can set the match directly as well as through setActive.
   */
  protected boolean matched;
  private boolean enabled=true;

  protected PluginEvent(int type) {
    this.type=type;
  }

  /**
   * The profile slot kind: 0 app, 1 time, 2 day, 3 location, 4 state, 7 event.
   */
  public final int getType() { return type; }

  public final boolean isActive() { return matched; }

  public void setActive(boolean active) { matched=active; }

  /**
   * A context saved as disabled doesn't count for its profile.
   */
  public final boolean isEnabled() { return enabled; }

  public final boolean hasName() { return name!=null && name.length()>0; }

  public final String getName() { return name; }

  /** Names the context (null or "" for none); a named context can be picked again for other profiles. */
  public final void setName(String name) { this.name=name; }

  protected final void readState(ElementState state) {
    name=state.getString(KEY_NAME);
    enabled=!state.getBoolean(KEY_DISABLED);
  }

  protected final void writeState(ElementState state) {
    // Only non-default values are written: an unnamed, enabled context adds no keys.
    if(hasName()) state.putString(KEY_NAME,name);
    if(!enabled) state.putBoolean(KEY_DISABLED,true);
  }

  public abstract String describe(Resources res);

  public abstract PluginEvent duplicate();

  // the main screen's names and icons of the slot kinds

  /** The name of the kind of context in the slot (0-7). */
  public static String getTypeName(Resources res,int slot) { return res.getStringArray(R.array.context_type_names)[slot]; }

  /** The theme attribute of the icon of the kind of context in the slot. */
  public static int getIconId(int slot) {
    // Time and day share an icon; slots 4-6 and any unlisted slot get the sensor icon.
    switch(slot) {
    case 0: return R.attr.iconContextApp;
    case 1: case 2: return R.attr.iconContextTime;
    case 3: return R.attr.iconContextLoc;
    case 7: return R.attr.iconAlert;
    default: return R.attr.iconSensor;
    }
  }

  /** Slots 4-6 hold state contexts. */
  public static boolean isStateType(int slot) { return slot>=4 && slot<=6; }

  /**
   * The name followed by what each argument says, comma-separated: an option argument its option's
   * text, a switch that is on its label (one that is off nothing), an app its label, another
   * argument its text.
   */
  protected final String describeArgs(Resources res,String name,ActionArg[] args) {
    StringBuilder sb=new StringBuilder(name);
    for(int i=0;i<args.length;i++) {
      ActionArg a=args[i];
      // Only fixed int arguments (kind 0, not a variable) are looked up in the options; a variable
      // shows its text.
      String[] options=a.getKind()==0 && !a.isVariable() ? optionsOf(res,i) : null;
      // Kind 3 switches add their label only when true, kind 2 apps prefer their label, and an
      // option value outside the list falls back to the text. For example, name State, option 1 of
      // Any/On/Off, and a true switch labelled Invert give "State, On, Invert".
      String t=a.getKind()==3 ? (a.isTrue() ? argLabel(res,i) : null)
        : options!=null && a.getValue()>=0 && a.getValue()<options.length ? options[a.getValue()]
        : a.getKind()==2 && a.getLabel()!=null ? a.getLabel() : a.getText();
      // Null or empty texts add nothing, so no stray commas appear.
      if(t!=null && t.length()>0) sb.append(", ").append(t);
    }
    return sb.toString();
  }

  /** The choices of argument i, null when it is no option argument. */
  protected String[] optionsOf(Resources res,int i) { return null; }

  /** The label of argument i. */
  protected String argLabel(Resources res,int i) { return ""; }

  /**
   * Whether int argument i chose the first entry of an option list that starts with "Any": it then
   * fits every value.
   */
  protected final boolean choseAny(Resources res,int i,ActionArg a) {
    // Only a fixed value 0 can mean Any; a variable or any other value returns false without
    // reading the options.
    String[] options=a.isVariable() || a.getValue()!=0 ? null : optionsOf(res,i);
    // The first entry must equal the text ResourceStrings gives for id 1495; an empty option list
    // never matches.
    return options!=null && options.length>0 && options[0].equals(ResourceStrings.getString(res,1495,new Object[0]));
  }
}
