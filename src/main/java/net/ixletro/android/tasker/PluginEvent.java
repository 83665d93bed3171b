package net.ixletro.android.tasker;

import android.content.res.Resources;

/**
 * The base of a profile context: its type, an optional name, and whether it matches now.
 */
public abstract class PluginEvent implements Comparable {

  private static final String KEY_NAME="cname";
  private static final String KEY_DISABLED="cdis";

  private final int type;
  private String name;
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

  protected final void readState(ElementState state) {
    name=state.getString(KEY_NAME);
    enabled=!state.getBoolean(KEY_DISABLED);
  }

  protected final void writeState(ElementState state) {
    if(hasName()) state.putString(KEY_NAME,name);
    if(!enabled) state.putBoolean(KEY_DISABLED,true);
  }

  public abstract String describe(Resources res);

  public abstract PluginEvent duplicate();
}
