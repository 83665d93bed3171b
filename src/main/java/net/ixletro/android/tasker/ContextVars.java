/*
 * Keeps a profile's app context as two parallel lists, package names and optional activity
 * classes. The lists are filled either from a stored ElementState or by addApp, and serialize
 * writes them back under indexed keys. The monitor side calls check with the current foreground
 * class and the running services; check tests the entries, stores the result in matched and
 * reports whether it flipped. getValue then reads that stored result. describe turns the same
 * lists into a label for the screen, and duplicate copies by writing the state and reading it
 * back.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The app context of a profile (slot 0): a list of apps, each a package with an optional activity
 * class. It is active while one of them is in the foreground.
 */
public class ContextVars extends PluginEvent implements Packable {

  /**
   * Stored as this type name with version 1; the reading constructor checks both before it reads
   * any key.
   */
  private static final String TYPE_NAME="App";
  private static final String KEY_PACKAGE="pkg";
  private static final String KEY_ACTIVITY="cls";

  /**
   * The same index in both lists is one app, so every add goes to both lists; an activity entry of
   * null means any activity of the package.
   */
  private final List packages=new ArrayList();
  private final List activities=new ArrayList();

  public ContextVars(ElementState state) {
    super(0);
    state.checkVersion(TYPE_NAME,1);
    // Reads entries 0, 1, 2 and on until the first missing package key, so indices must run
    // without a gap: with keys for 0, 1 and 3, only the first two apps are read.
    for(int i=0;state.has(ElementState.indexedKey(KEY_PACKAGE,i));i++) {
      packages.add(state.getString(ElementState.indexedKey(KEY_PACKAGE,i)));
      activities.add(state.getString(ElementState.indexedKey(KEY_ACTIVITY,i)));
    }
    // The base event's own fields come from the same state, after the app list.
    super.readState(state);
  }

  /** An app context with no apps yet (the app picker fills it). */
  public ContextVars() { super(0); }

  /** Adds an app: its package, and its activity class or null for any. */
  public final void addApp(String pkg,String activity) {
    packages.add(pkg);
    activities.add(activity);
  }

  public final ElementState serialize(int version) {
    ElementState state=new ElementState(TYPE_NAME,1);
    for(int i=0;i<packages.size();i++) {
      state.putString(ElementState.indexedKey(KEY_PACKAGE,i),(String)packages.get(i));
      // A null activity writes no key, which is how an entry for any activity of the package is
      // stored.
      if(activities.get(i)!=null)
        state.putString(ElementState.indexedKey(KEY_ACTIVITY,i),(String)activities.get(i));
    }
    super.writeState(state);
    return state;
  }

  /**
   * Copies by writing the state and reading it back, so the copy has its own lists and the same
   * base event state.
   */
  @Override
  public final PluginEvent duplicate() { return new ContextVars(serialize(0)); }

  @Override
  public final String describe(Resources res) {
    // each app by its label (its package while neither Main nor the monitor has set a context), as AppSelect lists it
    android.content.Context c=AppUtil.getAppContext()!=null ? AppUtil.getAppContext() : ContextHolder.get();
    StringBuilder sb=new StringBuilder();
    for(int i=0;i<packages.size();i++) {
      if(i>0) sb.append(", ");
      String activity=getActivity(i);
      sb.append(c==null ? getPackage(i) : ActivityResolver.appLabel(c.getPackageManager(),getPackage(i)));
      // Shows only the part of the activity class after the last dot: com.example.Main becomes
      // Main, and a name with no dot stays whole because lastIndexOf gives -1.
      if(activity!=null) sb.append(" (").append(activity.substring(activity.lastIndexOf('.')+1)).append(')');
    }
    return sb.toString();
  }

  /**
   * App contexts compare by their number of apps.
   */
  @Override
  public int compareTo(Object other) {
    // Anything that isn't an app context compares as equal.
    if(!(other instanceof ContextVars)) return 0;
    // Two apps against three gives -1, so contexts with fewer apps sort first.
    return Integer.valueOf(size()).compareTo(((ContextVars)other).size());
  }

  public final int size() { return packages.size(); }

  public final String getPackage(int i) { return (String)packages.get(i); }

  /**
   * Null when any activity of the package counts.
   */
  public final String getActivity(int i) { return (String)activities.get(i); }

  /**
   * An app context with no apps is not set.
   */
  public final boolean isSet() { return packages.size()>0; }

  /**
   * The result stored by the last check call, not a fresh test.
   */
  public final boolean getValue() { return matched; }

  /**
   * Takes the foreground activity class (or null for none) and the names of running services; an
   * entry fits its activity class, or, without one, any class or service of its package. Returns
   * whether the match changed.
   */
  public final boolean check(String activityClass,Set services) {
    // Stops at the first entry that fits, so later entries are never tested once one matches.
    boolean now=false;
    for(int i=0;i<packages.size() && !now;i++) {
      String pkg=getPackage(i);
      String cls=getActivity(i);
      // An entry with a class matches only that exact foreground class; running services don't
      // count for it.
      if(cls!=null)
        now=cls.equals(activityClass);
      else {
        // The package plus a dot must start the class name: com.foo fits com.foo.Main but not
        // com.foobar.Main, and a null class fits nothing here.
        now=activityClass!=null && activityClass.startsWith(pkg+".");
        // A service fits when its name equals the package or starts with the same package-and-dot
        // prefix; null members are skipped.
        if(!now && services!=null)
          for(Object s : services)
            if(s!=null && (s.equals(pkg) || s.toString().startsWith(pkg+"."))) now=true;
      }
    }
    // Compared with the previous result before that is replaced, so true is returned only on a
    // flip.
    boolean changed=now!=matched;
    matched=now;
    return changed;
  }
}
