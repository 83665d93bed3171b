/*
 * Models a task: its name, priority, ordered actions, jump targets and local variables, plus the
 * main screen's fields (id, icon, lock, times, kid config). It moves to and from an ElementState
 * of type Task, version 1, with one indexed act entry per action. copy gives its own action list,
 * jump map and variables bundle but shares the Action objects. getDescription and collectVarNames
 * read the actions through ActionSpecs and TaskerVariables.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;
import android.os.Bundle;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A task: its name, priority and actions, the Bundle of local variables it runs with, the id of
 * the profile it runs for (-1 none) and the id of its owner (-1 none).
 */
public class BundleVarStore implements Entity, Packable {

  private String name=null;
  private int priority=0;
  private int profileId=-1;
  private int parentId=-1;
  private List actions=new ArrayList();
  /** action index -> index it jumps to */
  private Map jumpTargets=new HashMap();
  /**
   * Null means no local variables, and hasVars treats an empty bundle the same way.
   */
  private Bundle vars=null;

  /**
   * The local variable a task's n-th parameter (from 1) is passed in.
   */
  public static String paramVarName(int n) {
    // Example: n = 2 gives "%par2".
    return "%par"+n;
  }

  public static void putVar(Bundle vars,String name,String value) {
    vars.putString(name,value);
  }

  public final int getParent() { return parentId; }

  public final String getName() { return name; }
  public final void setName(String name) { this.name=name; }

  public final int getPriority() { return priority; }
  public final void setPriority(int priority) { this.priority=priority; }

  public final int getProfileId() { return profileId; }
  public final void setProfileId(int id) { profileId=id; }

  public final void addAction(Action action) { actions.add(action); }
  public final Action getAction(int i) { return (Action)actions.get(i); }
  public final List getActions() { return actions; }
  public final int getActionCount() { return actions.size(); }
  /**
   * Removing an action shifts the index of every later action, which jumpTargets keys and values
   * rely on, so the whole map of boxed indexes is cleared; addAction appends and leaves the map as
   * it is.
   */
  public final void removeAction(int i) { actions.remove(i); jumpTargets.clear(); }

  public final void setJumpTarget(int actionIndex,int target) { jumpTargets.put(actionIndex,target); }

  public final boolean hasVars() { return vars!=null && !vars.isEmpty(); }
  public final Bundle getVars() { return vars; }
  public final void setVars(Bundle vars) { this.vars=vars; }

  /**
   * The name, or when unnamed a list of the action names (needs ActionSpecs.initNames).
   */
  public final String getDescription(Resources res) {
    if(name!=null) return name;
    StringBuilder sb=new StringBuilder();
    for(Object a : actions) {
      if(sb.length()>0) sb.append(", ");
      // Example: an unnamed task with actions A and B gives "A, B", and one with no actions gives
      // an empty string.
      sb.append(ActionSpecs.getActionName(((Action)a).getCode()));
    }
    return sb.toString();
  }

  /**
   * A copy with its own action list and variables; the actions themselves are shared.
   */
  public final BundleVarStore copy() {
    BundleVarStore c=new BundleVarStore();
    c.name=name;
    c.priority=priority;
    c.profileId=profileId;
    c.parentId=parentId;
    c.actions=new ArrayList(actions);
    // Copying the map and the bundle keeps later edits of either task apart, but the Bundle copy
    // is shallow, so nested values stay shared.
    c.jumpTargets=new HashMap(jumpTargets);
    c.vars=(vars==null) ? null : new Bundle(vars);
    return c;
  }

  /**
   * Adds to names the variables referenced by the actions (or, with updateCheck, only flags the
   * referenced built-ins), and with includeStored the names of the variables held.
   */
  public final void collectVarNames(boolean updateCheck,Set names,boolean matchLocal,boolean matchBuiltIn,boolean includeStored) {
    // Each action adds its own names through TaskerVariables, and the Set keeps a name only once
    // across actions.
    for(Object a : actions)
      TaskerVariables.updateTaskVarSet((Action)a,updateCheck,names,matchLocal,matchBuiltIn);
    if(includeStored && vars!=null)
      names.addAll(vars.keySet());
  }

  // as the main screen shows and saves a task (same state format as ContextStore's task entries)

  private static final String TYPE_NAME="Task";
  private int id=-1;
  private String iconName=null;
  private boolean locked=false;
  private KidConfigAction kidConfig=null;

  public BundleVarStore() {}

  public BundleVarStore(ElementState s) {
    s.checkVersion(TYPE_NAME,1);
    // Only the id, name, priority, icon and actions are read; the profile, parent, variables, jump
    // targets, lock and times keep their defaults.
    id=s.getInt("id");
    name=s.getString("name");
    priority=s.getInt("pri");
    iconName=s.getString("icon");
    // Actions are read from act0 upward and stop at the first index with no entry, so a gap ends
    // the list.
    for(int i=0;s.has(ElementState.indexedKey("act",i));i++)
      addAction(new Action(s.getState(ElementState.indexedKey("act",i))));
  }

  public final ElementState serialize(int version) {
    ElementState s=new ElementState(TYPE_NAME,1);
    s.putInt("id",id);
    if(name!=null) s.putString("name",name);
    s.putInt("pri",priority);
    if(iconName!=null) s.putString("icon",iconName);
    // Actions are written as act0, act1 and so on in list order, which the state constructor's
    // loop needs to rebuild them without gaps.
    for(int a=0;a<actions.size();a++)
      s.putState(ElementState.indexedKey("act",a),((Action)actions.get(a)).serialize(version));
    return s;
  }

  /** The type name of a task's saved state. */
  public static String packName() { return TYPE_NAME; }

  /** Where exported tasks go; null when there is no external storage. */
  public static File exportDir() {
    File root=Environment.getExternalStorageDirectory();
    return root==null ? null : new File(root,"Tasker/tasks");
  }

  /** The names of the TaskSort orders. */
  public static String[] sortNames(Resources res) { return res.getStringArray(R.array.task_sort_names); }

  public final int getId() { return id; }
  public final void setId(int id) { this.id=id; }
  public final EntityType getEntityType() { return EntityType.Task; }
  public final boolean hasName() { return name!=null && name.length()>0; }
  public final boolean hasIcon() { return iconName!=null && iconName.length()>0; }
  /**
   * The second argument tells TaskerIcon whether the name starts with "/".
   */
  public final TaskerIcon getIcon() { return hasIcon() ? new TaskerIcon(iconName,iconName.startsWith("/")) : null; }
  public final void setIconName(String iconName) { this.iconName=iconName; }
  public final boolean isLocked() { return locked; }
  /** Set by ContextStore.recheckLocks: the task is in a locked project. */
  public final void setLocked(boolean locked) { this.locked=locked; }

  // when it was made and last edited (the task list's Created and Edited orders)
  private long createTime=System.currentTimeMillis();
  /**
   * Both times start as the moment of construction, so a task loaded from state keeps its load
   * time until setTimes replaces it.
   */
  private long editTime=createTime;
  public final long getCreateTime() { return createTime; }
  public final long getEditTime() { return editTime; }
  public final void setTimes(long created,long edited) { createTime=created; editTime=edited; }
  /** Its edit time is now. */
  public final void touch() { editTime=System.currentTimeMillis(); }
  public final void setKidConfig(KidConfigAction config) { kidConfig=config; }
  public final KidConfigAction getKidConfig() { return kidConfig; }
  public final int indexOf(Action action) { return actions.indexOf(action); }
}
