/*
 * Holds one profile, saves it to an ElementState and rebuilds it from one, and answers matching
 * and display questions about it. Contexts sit in a fixed eight-slot array, while "sub-context"
 * indexes count only the filled slots in slot order. The edit time is refreshed on construction,
 * setContext and recalculate. merge carries activation over only between copies with the same edit
 * time. Collapsed and blocked are in-memory view state that serialize never writes.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;

/**
 * A profile: its contexts by slot (0 app, 1 time, 2 day, 3 location, 4-6 states, 7 event), the ids
 * of its enter and exit tasks, a priority, a cooldown in seconds, whether it is enabled, and its
 * settings flags. It is active while every enabled context except the event is active; an event
 * profile fires when its event happens while the rest hold.
 */
public class ContextData implements Packable, Entity {

  public static final int SLOT_COUNT=8;
  /**
   * The last slot; isActive stops before it, so the event never holds a profile back.
   */
  public static final int EVENT_SLOT=7;

  /** Settings the profile restores when it ends. */
  public static final int FLAG_RESTORE_SETTINGS=1;
  /** The enter task gets the profile's id. */
  public static final int FLAG_PASS_ID=2;
  /** Activating it changes the stored data. */
  public static final int FLAG_CHANGES_STORE=4;
  /** Not named in the notification. */
  public static final int FLAG_HIDDEN=8;
  /** Its enabled state can't be changed from outside. */
  public static final int FLAG_PROTECTED=16;

  /**
   * Type name and version 1 are written by serialize and checked before anything is read on load.
   */
  private static final String TYPE_NAME="Profile";
  private static final String KEY_ID="id";
  private static final String KEY_NAME="name";
  private static final String KEY_CONTEXT="ctx";
  private static final String KEY_ENTER="enter";
  private static final String KEY_EXIT="exit";
  private static final String KEY_PRIORITY="pri";
  private static final String KEY_COOLDOWN="cool";
  private static final String KEY_DISABLED="off";
  private static final String KEY_FLAGS="flags";
  private static final String KEY_EDIT_TIME="edited";
  private static final String KEY_ICON="icon";

  private final int id;
  private String name;
  private final PluginEvent[] contexts=new PluginEvent[SLOT_COUNT];
  /**
   * Index 0 is the enter task and 1 the exit task; -1 means none.
   */
  private final int[] taskIds={-1,-1};
  private int priority;
  private int cooldownSeconds;
  private boolean enabled=true;
  private int flags;
  /**
   * Compared by merge to tell whether two copies hold the same edits.
   */
  private long editTime;
  private String iconName;

  public ContextData(int id) {
    this.id=id;
    editTime=System.currentTimeMillis();
  }

  public ContextData(ElementState state) {
    // Runs before any field is read, so a wrong type or version fails before the profile is built.
    state.checkVersion(TYPE_NAME,1);
    id=state.getInt(KEY_ID);
    name=state.getString(KEY_NAME);
    for(int slot=0;slot<SLOT_COUNT;slot++) {
      String key=ElementState.indexedKey(KEY_CONTEXT,slot);
      // Slots without a saved key stay null.
      if(state.has(key)) contexts[slot]=loadContext(state.getState(key));
    }
    // An absent task key gives -1, the inverse of serialize omitting -1.
    taskIds[0]=state.has(KEY_ENTER) ? state.getInt(KEY_ENTER) : -1;
    taskIds[1]=state.has(KEY_EXIT) ? state.getInt(KEY_EXIT) : -1;
    // Priority is always written. Cooldown, disabled, flags and icon are omitted at their defaults
    // yet read without a has check, so their absent values come from ElementState.
    priority=state.getInt(KEY_PRIORITY);
    cooldownSeconds=state.getInt(KEY_COOLDOWN);
    enabled=!state.getBoolean(KEY_DISABLED);
    flags=state.getInt(KEY_FLAGS);
    editTime=state.getLong(KEY_EDIT_TIME);
    iconName=state.getString(KEY_ICON);
  }

  /**
   * Builds a context from its saved state by the state's type name.
   */
  private static PluginEvent loadContext(ElementState s) {
    String type=s.getTypeName();
    // Dispatch is by type name: the day type's name comes from DayCondition, the rest are
    // literals. An unknown name throws DataLoadException and fails the whole profile.
    if(type.equals(DayCondition.getTypeName())) return new DayCondition(s);
    if(type.equals("App")) return new ContextVars(s);
    if(type.equals("Time")) return new ContextValue(s);
    if(type.equals("Loc")) return new ContextProfile(s);
    if(type.equals("State")) return new ActivationState(s);
    if(type.equals("Event")) return new EventInstance(s);
    throw new DataLoadException("unknown context type "+type);
  }

  /** A copy of the profile (its contexts, tasks and settings) under another id. */
  public final ContextData duplicate(int newId) {
    // The serialize-and-load round trip builds new context objects. The edit time, name and flags
    // carry over; collapsed and blocked take their defaults in the copy.
    ElementState s=serialize(0);
    s.putInt(KEY_ID,newId);
    return new ContextData(s);
  }

  /**
   * The profile's own record is always version 1; version is passed on only to each context's
   * serialize.
   */
  public final ElementState serialize(int version) {
    ElementState state=new ElementState(TYPE_NAME,1);
    state.putInt(KEY_ID,id);
    if(name!=null) state.putString(KEY_NAME,name);
    for(int slot=0;slot<SLOT_COUNT;slot++)
      if(contexts[slot]!=null)
        state.putState(ElementState.indexedKey(KEY_CONTEXT,slot),((Packable)contexts[slot]).serialize(version));
    if(taskIds[0]!=-1) state.putInt(KEY_ENTER,taskIds[0]);
    if(taskIds[1]!=-1) state.putInt(KEY_EXIT,taskIds[1]);
    state.putInt(KEY_PRIORITY,priority);
    if(cooldownSeconds!=0) state.putInt(KEY_COOLDOWN,cooldownSeconds);
    if(!enabled) state.putBoolean(KEY_DISABLED,true);
    if(flags!=0) state.putInt(KEY_FLAGS,flags);
    state.putLong(KEY_EDIT_TIME,editTime);
    if(iconName!=null) state.putString(KEY_ICON,iconName);
    return state;
  }

  public final int getId() { return id; }

  public final String getName() { return name; }

  public final boolean hasName() { return name!=null && name.length()>0; }

  public final void setName(String name) { this.name=name; }

  /**
   * The name, or without one the description of the first context.
   */
  public final String getLabel(Resources res) {
    // Without a name, the first filled slot decides: contexts in slots 1 and 3 give slot 1's
    // description. No contexts gives "".
    if(hasName()) return name;
    for(PluginEvent c : contexts)
      if(c!=null) return c.describe(res);
    return "";
  }

  /**
   * A missing icon becomes an ImageRef of the empty name.
   */
  public final ImageRef getIcon() { return new ImageRef(iconName==null ? "" : iconName); }

  public final long getEditTime() { return editTime; }

  // contexts by slot

  public final boolean hasContext(int slot) { return contexts[slot]!=null; }

  /**
   * Null when the slot is empty.
   */
  public final PluginEvent getContext(int slot) { return contexts[slot]; }

  public final void setContext(int slot,PluginEvent context) {
    contexts[slot]=context;
    // Clearing a slot with null also refreshes the edit time, so a later merge with an older copy
    // carries nothing over.
    editTime=System.currentTimeMillis();
  }

  // the present contexts in slot order

  public final int getSubContextCount() {
    int n=0;
    for(PluginEvent c : contexts) if(c!=null) n++;
    return n;
  }

  private int slotOf(int index) {
    for(int slot=0;slot<SLOT_COUNT;slot++)
      if(contexts[slot]!=null && index--==0) return slot;
    throw new IndexOutOfBoundsException("context "+index);
  }

  /**
   * The slot of the index-th present context.
   */
  public final int getSubContextType(int index) { return slotOf(index); }

  public final PluginEvent getSubContextAt(int index) { return contexts[slotOf(index)]; }

  // tasks

  /**
   * Task 0 runs on entry, task 1 on exit; -1 for none.
   */
  public final int getTaskId(int which) { return taskIds[which]; }

  public final boolean hasTask(int which) { return taskIds[which]!=-1; }

  public final void setTaskId(int which,int taskId) { taskIds[which]=taskId; }

  // settings

  public final int getPriority() { return priority; }

  public final void setPriority(int priority) { this.priority=priority; }

  public final int getCooldown() { return cooldownSeconds; }

  public final void setCooldown(int seconds) { cooldownSeconds=seconds; }

  public final boolean isEnabled() { return enabled; }

  public final void setDisabled(boolean disabled) { enabled=!disabled; }

  /**
   * A disabled profile is suspended: its cooldown doesn't hold it back.
   */
  public final boolean isSuspended() { return !enabled; }

  public final boolean restoresSettings() { return (flags&FLAG_RESTORE_SETTINGS)!=0; }

  public final boolean passesProfileId() { return (flags&FLAG_PASS_ID)!=0; }

  public final boolean changesStoreState() { return (flags&FLAG_CHANGES_STORE)!=0; }

  public final boolean isHidden() { return (flags&FLAG_HIDDEN)!=0; }

  public final boolean isProtected() { return (flags&FLAG_PROTECTED)!=0; }

  // matching

  /**
   * Every enabled context except the event is active (a profile of only an event counts as active).
   */
  public final boolean isActive() {
    // Empty slots and disabled contexts are skipped, so a profile with none of slots 0-6 is
    // active.
    for(int slot=0;slot<EVENT_SLOT;slot++) {
      PluginEvent c=contexts[slot];
      // Any enabled, inactive context makes the profile inactive.
      if(c!=null && c.isEnabled() && !c.isActive()) return false;
    }
    return true;
  }

  /**
   * Sets every context active (state 1) or inactive (state 0).
   */
  public final void setActiveState(int state) {
    // Any nonzero state counts as active, and the event slot is included.
    for(PluginEvent c : contexts)
      if(c!=null) c.setActive(state!=0);
  }

  /**
   * Ends the profile's activation: every context becomes inactive until it is checked again.
   */
  public final void deactivate() { setActiveState(0); }

  /**
   * A time context without an end fires at an instant.
   */
  public final boolean isInstantCheck() {
    // Slot 1 is cast to ContextValue, the class loadContext builds for "Time".
    return contexts[1]!=null && ((ContextValue)contexts[1]).isInstant();
  }

  /**
   * Profiles that hold while their contexts hold are rechecked; event profiles only fire.
   */
  public final boolean needsRecheck() { return contexts[EVENT_SLOT]==null; }

  /**
   * Running its tasks may change variables, so after an instant activation the watched variables
   * are scanned again.
   */
  public final boolean needsRescan() { return hasTask(0) || hasTask(1); }

  /**
   * Whether a trigger at the given time is still inside the cooldown.
   */
  public final boolean isRecent(long triggerTime) {
    // The long multiply keeps large cooldowns from overflowing int. With a 30 s cooldown and a
    // trigger 10 s ago, 10,000 < 30,000 gives true; a cooldown of 0 is never recent for a past
    // trigger.
    return System.currentTimeMillis()-triggerTime<cooldownSeconds*1000L;
  }

  /**
   * Milliseconds until the cooldown of a trigger at the given time ends; 0 when it has.
   */
  public final long getNextDelay(long triggerTime) {
    // A trigger 10 s ago with a 30 s cooldown gives 20,000. Past the cooldown, Math.max floors the
    // result at 0.
    return Math.max(0,triggerTime+cooldownSeconds*1000L-System.currentTimeMillis());
  }

  /**
   * An event value i (0 level, 1 status, 2 health for battery events) as the profile's event
   * context gives it: when that argument is a variable holding a number, that number, otherwise the
   * value passed.
   */
  public final int resolveInt(int i,int value) {
    EventInstance e=(EventInstance)contexts[EVENT_SLOT];
    Context c=ContextHolder.get();
    // The passed value stands when there is no event context, no app context, no such argument, an
    // argument of another type, or a literal argument.
    if(e==null || c==null || i>=e.getArgCount() || e.getArgType(i)!=0 || !e.getIntArg(i).isVariable())
      return value;
    try {
      // The variable's text is trimmed and parsed. Empty or non-numeric text falls back to value,
      // so " 42 " gives 42 and "abc" gives value.
      return Integer.parseInt(TaskerVariables.getValueOrEmpty(c,e.getIntArg(i).getVariable()).trim());
    } catch(NumberFormatException x) {
      return value;
    }
  }

  /**
   * Takes over from an earlier copy of the same profile (the data a restarted monitor ran with)
   * the activation of the contexts that stay the same; the settings and contexts stay this copy's.
   */
  public final void merge(ContextData earlier) {
    // Different edit times mean this copy was edited since. Then nothing carries over, and every
    // context keeps its own state.
    if(earlier.editTime==editTime)
      for(int slot=0;slot<SLOT_COUNT;slot++)
        if(contexts[slot]!=null && earlier.contexts[slot]!=null)
          contexts[slot].setActive(earlier.contexts[slot].isActive());
  }

  // as the main screen shows a profile

  /** Shown with its contexts and tasks (not saved). */
  private boolean collapsed=true;

  public final EntityType getEntityType() { return EntityType.Profile; }

  /** Where exported profiles go; null when there is no external storage. */
  public static java.io.File exportDir() {
    java.io.File root=android.os.Environment.getExternalStorageDirectory();
    // Without a root, null is returned rather than a relative path.
    return root==null ? null : new java.io.File(root,"Tasker/profiles");
  }

  public final boolean isLocked() { return isProtected(); }

  public final boolean isCollapsed() { return collapsed; }

  public final void setCollapsed(boolean collapsed) { this.collapsed=collapsed; }

  /** Opens a closed profile or closes an open one; gives whether it was open (so it is now closed). */
  public final boolean expand() {
    // Flips the state and returns the new value: true means it was open and is now closed.
    collapsed=!collapsed;
    return collapsed;
  }

  public final void collapse() { collapsed=true; }

  /** How many state contexts (slots 4-6) it has. */
  public final int stateCount() {
    int n=0;
    // Counts only slots 4, 5 and 6; other slots never add.
    for(int slot=4;slot<=6;slot++) if(contexts[slot]!=null) n++;
    return n;
  }

  public final int taskCount() { return (hasTask(0) ? 1 : 0)+(hasTask(1) ? 1 : 0); }

  /** Its edit time is now: the list's "edited" order moves it up. */
  public final void recalculate() { editTime=System.currentTimeMillis(); }

  /** A profile of only an application context. */
  public final boolean isAppProfile(android.content.Context c) { return hasContext(0) && getSubContextCount()==1; }

  public final void setEnabled(boolean on) { setDisabled(!on); }

  /** A task it names is missing (ContextStore.updateStatus): it can't be enabled. */
  public final boolean isBlocked() { return blocked; }

  /**
   * Not serialized, so it is false after load until updateStatus sets it.
   */
  private boolean blocked;

  /** Set by ContextStore.updateStatus. */
  public final void setBlocked(boolean blocked) { this.blocked=blocked; }

  /** The status the monitor reported: 1 active, 0 not. */
  public final void setStatus(int status) { setActiveState(status); }

  public final String describe(Resources res,boolean withContexts,boolean withTasks,boolean withVars) {
    // Starts from the label, then adds one line per filled slot in slot order.
    StringBuilder sb=new StringBuilder(getLabel(res));
    if(withContexts)
      for(int i=0;i<getSubContextCount();i++) sb.append('\n').append(getSubContextAt(i).describe(res));
    return sb.toString();
  }
}
