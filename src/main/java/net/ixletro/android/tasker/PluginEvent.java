package net.ixletro.android.tasker;

import android.content.res.Resources;

/**
 * The base of a profile context: its type, an optional name, and whether it matches now.
 */
public abstract class PluginEvent implements Comparable {

  private static final String KEY_NAME="cname";

  private final int type;
  private String name;
  protected boolean matched;

  protected PluginEvent(int type) {
    this.type=type;
  }

  public final boolean hasName() { return name!=null && name.length()>0; }

  public final String getName() { return name; }

  protected final void readState(ElementState state) {
    name=state.getString(KEY_NAME);
  }

  protected final void writeState(ElementState state) {
    if(hasName()) state.putString(KEY_NAME,name);
  }

  public abstract String describe(Resources res);

  public abstract PluginEvent duplicate();
}
