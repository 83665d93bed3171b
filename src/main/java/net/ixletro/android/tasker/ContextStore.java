/*
 * Holds the user's profiles, tasks, scenes and projects in memory and moves them to and from
 * ElementState trees, XML files and Bundles. Profiles and tasks sit in TreeMaps by integer id and
 * scenes by name, so serialization writes them in key order; projects only list ids and names that
 * point into these maps. A static current store serves the monitor and is loaded from
 * autobackup.xml on the first get, while a static slot map holds copies for screens. setChanged
 * marks the store dirty and can write it straight back to the file it came from; reload compares
 * that file's modified time to decide whether to read again.
 */
package net.ixletro.android.tasker;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The user's data: profiles (ContextData) and tasks (BundleVarStore), each by id. It is saved to and
 * loaded from XML files (autobackup.xml in the app's files, userbackup.xml, exports) through
 * ElementState; a damaged file gives DataLoadException.
 */
public class ContextStore implements Packable, VarScope {

  /**
   * The file under the app's files folder that load, get, the slot loader and saveToDisk all use.
   */
  public static final String AUTO_BACKUP="autobackup.xml";

  /**
   * Element type names and keys of the saved form; the reading constructors look up exactly these
   * strings, so a changed key would no longer find data written under the old one.
   */
  private static final String TYPE_NAME="Data";
  private static final String TASK_TYPE_NAME="Task";
  private static final String KEY_PROFILE="prof";
  private static final String KEY_TASK="task";
  private static final String KEY_ID="id";
  private static final String KEY_NAME="name";
  private static final String KEY_PRIORITY="pri";
  private static final String KEY_ICON="icon";
  private static final String KEY_ACTION="act";
  private static final String KEY_SCENE="scene";
  private static final String KEY_PROJECT="proj";
  private static final String KEY_CREATED="ct";
  private static final String KEY_EDITED="et";

  // the store the monitor works from
  private static ContextStore current;

  /**
   * Profiles by Integer id; being a TreeMap, iteration, serialization and the all-profiles lists
   * run in ascending id order.
   */
  private final Map profiles=new TreeMap();
  /**
   * Tasks by Integer id, in ascending id order; addTask picks the lowest free id, while readTask
   * keeps the id stored in the file.
   */
  private final Map tasks=new TreeMap();
  /**
   * Filled only by recalcActionSet; being a set, each action code appears once however many tasks
   * use it.
   */
  private final Set actionCodes=new HashSet();
  /**
   * Scenes keyed by their name, so a rename must also move the map entry, which renameScene does.
   */
  private final Map scenes=new TreeMap();
  /**
   * List order is the projects' tab order; index 0 is where tidy files entities that belong to no
   * project.
   */
  private final java.util.List projects=new java.util.ArrayList();
  /**
   * Set by both setChanged methods and cleared only after saveToFile has written the file.
   */
  private boolean changed;
  // the entities checkProblems found a problem in, by type
  private final Map problems=new HashMap();
  // where it was loaded from, for reload
  private Context context;
  /**
   * Set only by loadFromFile; fileTime is the file's modified time at the last read or at a save
   * to this same file, and reload compares against it.
   */
  private String fileName;
  private long fileTime;

  /**
   * An empty store, used for a missing data file, for failed loads and as the container of every
   * extract method.
   */
  public ContextStore() {}

  /**
   * Reads profiles, tasks, scenes and projects in that order; recheckLocks runs last because it
   * needs tasks, scenes and projects all present.
   */
  public ContextStore(ElementState state) {
    state.checkVersion(TYPE_NAME,1);
    // Each kind is read from index 0 upward until the first missing index, so serialize must
    // number entries without gaps.
    for(int i=0;state.has(ElementState.indexedKey(KEY_PROFILE,i));i++)
      addProfile(new ContextData(state.getState(ElementState.indexedKey(KEY_PROFILE,i))));
    for(int i=0;state.has(ElementState.indexedKey(KEY_TASK,i));i++)
      readTask(state.getState(ElementState.indexedKey(KEY_TASK,i)));
    for(int i=0;state.has(ElementState.indexedKey(KEY_SCENE,i));i++) {
      Scene scene=new Scene(state.getState(ElementState.indexedKey(KEY_SCENE,i)));
      scenes.put(scene.getName(),scene);
    }
    for(int i=0;state.has(ElementState.indexedKey(KEY_PROJECT,i));i++)
      projects.add(new Project(state.getState(ElementState.indexedKey(KEY_PROJECT,i))));
    recheckLocks();
  }

  /**
   * The task keeps the id stored in the file rather than one from addTask, so profile links to it
   * survive a round trip; a duplicate id replaces the earlier task.
   */
  private void readTask(ElementState s) {
    s.checkVersion(TASK_TYPE_NAME,1);
    BundleVarStore task=createTask();
    task.setName(s.getString(KEY_NAME));
    task.setPriority(s.getInt(KEY_PRIORITY));
    for(int i=0;s.has(ElementState.indexedKey(KEY_ACTION,i));i++) {
      Action a=new Action(s.getState(ElementState.indexedKey(KEY_ACTION,i)));
      // Each action is told the name of the task that holds it.
      a.setTaskName(s.getString(KEY_NAME));
      task.addAction(a);
    }
    int id=s.getInt(KEY_ID);
    task.setId(id);
    if(s.has(KEY_ICON)) task.setIconName(s.getString(KEY_ICON));
    // Times are read only when the created key exists, and then the edited key is read with it,
    // matching serialize, which always writes both.
    if(s.has(KEY_CREATED)) task.setTimes(s.getLong(KEY_CREATED),s.getLong(KEY_EDITED));
    tasks.put(id,task);
  }

  /**
   * Tasks are written inline with their map key as id; the store itself is always type "Data"
   * version 1, while the version argument is passed down to profiles, actions, scenes and
   * projects.
   */
  public final ElementState serialize(int version) {
    ElementState state=new ElementState(TYPE_NAME,1);
    int i=0;
    for(Object p : profiles.values())
      state.putState(ElementState.indexedKey(KEY_PROFILE,i++),((ContextData)p).serialize(version));
    i=0;
    for(Object o : tasks.entrySet()) {
      Map.Entry e=(Map.Entry)o;
      BundleVarStore task=(BundleVarStore)e.getValue();
      ElementState s=new ElementState(TASK_TYPE_NAME,1);
      s.putInt(KEY_ID,(Integer)e.getKey());
      // A task with no name writes no name key at all.
      if(task.getName()!=null) s.putString(KEY_NAME,task.getName());
      s.putInt(KEY_PRIORITY,task.getPriority());
      s.putLong(KEY_CREATED,task.getCreateTime());
      s.putLong(KEY_EDITED,task.getEditTime());
      if(task.hasIcon()) s.putString(KEY_ICON,task.getIcon().getPath(null));
      for(int a=0;a<task.getActionCount();a++)
        s.putState(ElementState.indexedKey(KEY_ACTION,a),task.getAction(a).serialize(version));
      state.putState(ElementState.indexedKey(KEY_TASK,i++),s);
    }
    i=0;
    for(Object sc : scenes.values())
      state.putState(ElementState.indexedKey(KEY_SCENE,i++),((Scene)sc).serialize(version));
    // Projects are written in list order, so the tab order survives a save and load.
    for(i=0;i<projects.size();i++)
      state.putState(ElementState.indexedKey(KEY_PROJECT,i),((Project)projects.get(i)).serialize(version));
    return state;
  }

  // files

  public final String toXml() { return serialize(0).toXml(); }

  /**
   * Damaged or foreign text gives DataLoadException.
   */
  public static ContextStore fromXml(Reader in) {
    return new ContextStore(ElementState.fromXml(in));
  }

  /**
   * Writes the store to the named file in the app's files folder.
   */
  public final void saveToFile(Context c,String name) throws IOException {
    // The writer is closed in a finally block even when the write throws; changed is cleared only
    // after the write and close succeeded.
    File f=c.getFileStreamPath(name);
    Writer w=new OutputStreamWriter(new FileOutputStream(f),"UTF-8");
    try {
      w.write(toXml());
    } finally {
      w.close();
    }
    changed=false;
    // Only a save to the same context and file name this store was loaded from updates fileTime,
    // so reload does not take this store's own write for an outside change.
    if(c==context && name.equals(fileName)) fileTime=f.lastModified();
  }

  /**
   * Reads the named file of the app's files folder; a missing file gives an empty store. A damaged
   * file gives DataLoadException, an unreadable one IOException.
   */
  public static ContextStore loadFromFile(Context c,String name) throws IOException {
    // For a missing file the empty store still records context, name and time; File.lastModified
    // gives 0 then, so a file created later differs and reload reads it.
    File f=c.getFileStreamPath(name);
    ContextStore store;
    if(!f.exists())
      store=new ContextStore();
    else {
      Reader r=new InputStreamReader(new FileInputStream(f),"UTF-8");
      try {
        store=fromXml(r);
      } finally {
        r.close();
      }
    }
    store.context=c;
    store.fileName=name;
    store.fileTime=f.lastModified();
    return store;
  }

  /**
   * Loads autobackup.xml as the store the monitor works from.
   */
  public static ContextStore load(Context c) throws ConfigReadException {
    // current is set under the class lock, the same lock the static synchronized get and slot
    // methods hold, so they never see a half-set value.
    try {
      ContextStore store=loadFromFile(c,AUTO_BACKUP);
      synchronized(ContextStore.class) {
        current=store;
      }
      return store;
    } catch(IOException e) {
      // Both read failures and damaged XML are wrapped in one ConfigReadException with the file
      // name in front of the message.
      throw new ConfigReadException(AUTO_BACKUP+": "+e.getMessage(),e);
    } catch(DataLoadException e) {
      throw new ConfigReadException(AUTO_BACKUP+": "+e.getMessage(),e);
    }
  }

  /**
   * The store the monitor works from, loaded first if need be; empty when it can't be read.
   */
  public static synchronized ContextStore get(Context c) {
    // get holds the class lock while load takes it again; Java locks are reentrant, so this does
    // not block.
    if(current==null) {
      try {
        load(c);
      } catch(ConfigReadException e) {
        Logger.warn("ContextStore","get: "+e.getMessage());
        // The empty store replacing a failed load is cached, so later calls return it and do not
        // retry until load is called again.
        current=new ContextStore();
      }
    }
    return current;
  }

  /**
   * Reads the file again when it changed since it was read (or always, with force).
   */
  public final void reload(boolean force) {
    // A store not made by loadFromFile has no context or file name and is never reloaded.
    if(context==null) return;
    File f=context.getFileStreamPath(fileName);
    // Equal modified times are taken to mean the file is unchanged since it was read or saved
    // here.
    if(!force && f.lastModified()==fileTime) return;
    try {
      // The file is read fully before anything is cleared, so on failure the old contents stay;
      // copying into the existing maps keeps this object the one callers already hold.
      ContextStore fresh=loadFromFile(context,fileName);
      profiles.clear();
      profiles.putAll(fresh.profiles);
      tasks.clear();
      tasks.putAll(fresh.tasks);
      scenes.clear();
      scenes.putAll(fresh.scenes);
      projects.clear();
      projects.addAll(fresh.projects);
      fileTime=fresh.fileTime;
      // After a reload the action set covers only the tasks of enabled profiles, not every task.
      recalcActionSet(false);
    } catch(IOException e) {
      Logger.warn("ContextStore","reload: "+e.getMessage());
    } catch(DataLoadException e) {
      Logger.warn("ContextStore","reload: "+e.getMessage());
    }
  }

  /**
   * Marks the data changed; with saveNow it is written back to its file at once.
   */
  public final void setChanged(boolean saveNow) {
    // Without saveNow or without a file to write to, it only marks the store; a failed save is
    // logged and leaves changed true.
    changed=true;
    if(saveNow && context!=null) {
      try {
        saveToFile(context,fileName);
      } catch(IOException e) {
        Logger.warn("ContextStore","save: "+e.getMessage());
      }
    }
  }

  // profiles

  public final void addProfile(ContextData profile) { profiles.put(profile.getId(),profile); }

  public final boolean hasProfile(int id) { return profiles.containsKey(id); }

  /**
   * Null when there is no such profile.
   */
  public final ContextData getProfile(int id) { return (ContextData)profiles.get(id); }

  public final Set getProfileIds() { return profiles.keySet(); }

  public final Collection getContexts() { return profiles.values(); }

  /**
   * Null when no profile has the name.
   */
  public final ContextData getProfileByName(String name) {
    // Scans in ascending id order, so with duplicate names the lowest id wins.
    for(Object p : profiles.values())
      if(name.equals(((ContextData)p).getName())) return (ContextData)p;
    return null;
  }

  // tasks

  public static BundleVarStore createTask() { return new BundleVarStore(); }

  /**
   * Adds the task under the lowest free id and gives that id.
   */
  public final int addTask(BundleVarStore task) {
    // Counts up from 0 to the first id not in use: with ids 0, 1 and 3 taken the task gets 2. The
    // task's own id is overwritten to match.
    int id=0;
    while(tasks.containsKey(id)) id++;
    task.setId(id);
    tasks.put(id,task);
    return id;
  }

  /**
   * Null when there is no such task.
   */
  public final BundleVarStore getTask(int id) { return (BundleVarStore)tasks.get(id); }

  /**
   * Ascending id order, so the lowest id wins among equal names; tasks without a name never match
   * because name.equals(null) is false.
   */
  private Integer taskIdByName(String name) {
    for(Object o : tasks.entrySet()) {
      Map.Entry e=(Map.Entry)o;
      if(name.equals(((BundleVarStore)e.getValue()).getName())) return (Integer)e.getKey();
    }
    return null;
  }

  /**
   * Null when no task has the name.
   */
  public final BundleVarStore getTaskByName(String name) {
    Integer id=taskIdByName(name);
    return id==null ? null : getTask(id);
  }

  public final boolean hasTask(String name) { return taskIdByName(name)!=null; }

  /**
   * The named task's icon; an empty reference when it has none.
   */
  public final ImageRef getTaskIcon(String name) {
    BundleVarStore task=getTaskByName(name);
    // A missing task and a task without icon both give a reference built from an empty path.
    return new ImageRef(task==null || !task.hasIcon() ? "" : task.getIcon().getPath(null));
  }

  /**
   * Gives the named task the icon (Set Widget Icon); nothing when there is no such task.
   */
  public final void setTaskIcon(String name,String icon) {
    BundleVarStore task=getTaskByName(name);
    if(task!=null) task.setIconName(icon);
  }

  /**
   * Change Icon Set: task icons named with the prefix from get the prefix to instead.
   */
  public final void replaceIconPrefix(String from,String to) {
    for(Object o : tasks.values()) {
      BundleVarStore task=(BundleVarStore)o;
      String icon=task.hasIcon() ? task.getIcon().getPath(null) : null;
      // An empty from is skipped; otherwise every icon would match. Example: from "a/", to "b/"
      // turns "a/x" into "b/x".
      if(icon!=null && from.length()>0 && icon.startsWith(from))
        task.setIconName(to+icon.substring(from.length()));
    }
  }

  /**
   * The enter and exit tasks of the enabled profiles.
   */
  private Set activeTasks() {
    // A set, so a task run by several profiles or at both entry and exit is listed once; task ids
    // with no stored task are skipped.
    Set set=new HashSet();
    for(Object o : profiles.values()) {
      ContextData p=(ContextData)o;
      if(!p.isEnabled()) continue;
      // which 0 is the entry task and 1 the exit task, as describeProfile shows them.
      for(int which=0;which<2;which++)
        if(p.hasTask(which) && tasks.containsKey(p.getTaskId(which)))
          set.add(tasks.get(p.getTaskId(which)));
    }
    return set;
  }

  /**
   * Collects the codes of the actions that the enabled profiles' tasks can run; with all, those of
   * every task.
   */
  public final void recalcActionSet(boolean all) {
    // Cleared first, so codes of tasks that were removed or whose profiles were disabled drop out.
    actionCodes.clear();
    for(Object t : all ? tasks.values() : activeTasks()) {
      BundleVarStore task=(BundleVarStore)t;
      for(int i=0;i<task.getActionCount();i++)
        actionCodes.add(task.getAction(i).getCode());
    }
  }

  /**
   * Flags the built-in variables that the tasks of the profiles (only the enabled ones, with
   * enabledOnly), the state contexts and the extra names refer to, as TaskerVariables.scanActionForVars
   * does. With updateCheck it only tells whether there is one. Gives whether any was found.
   */
  public final boolean scanForVars(Context c,Set extraNames,boolean enabledOnly,boolean updateCheck) {
    // found collects results with |=, so one hit keeps it true; with updateCheck the first hit
    // returns at once and the remaining tasks, contexts and names are not scanned.
    boolean found=false;
    for(Object t : enabledOnly ? activeTasks() : tasks.values()) {
      BundleVarStore task=(BundleVarStore)t;
      for(int i=0;i<task.getActionCount();i++) {
        found|=TaskerVariables.scanActionForVars(task.getAction(i),updateCheck);
        if(found && updateCheck) return true;
      }
    }
    for(Object o : profiles.values()) {
      ContextData p=(ContextData)o;
      if(enabledOnly && !p.isEnabled()) continue;
      // Only context slots 4 to 6 are read, and they are cast to ActivationState for their
      // variable names.
      for(int slot=4;slot<=6;slot++)
        if(p.hasContext(slot))
          for(String name : ((ActivationState)p.getContext(slot)).getVarNames()) {
            found|=TaskerVariables.hasVarRef(name,updateCheck);
            if(found && updateCheck) return true;
          }
    }
    if(extraNames!=null)
      for(Iterator i=extraNames.iterator();i.hasNext();) {
        found|=TaskerVariables.hasVarRef((String)i.next(),updateCheck);
        if(found && updateCheck) return true;
      }
    return found;
  }

  // --- the main screen's view of the data: projects, scenes, slots, files ---

  private static final Map slots=new HashMap();

  /** The data file read by loadFromFile(Context) and written by saveToDisk. */
  public static ContextStore loadFromFile(Context c) {
    // An IOException becomes the unchecked DataLoadException; a DataLoadException from parsing
    // passes through unchanged.
    try {
      return loadFromFile(c,AUTO_BACKUP);
    } catch(IOException e) {
      throw new DataLoadException(AUTO_BACKUP+": "+e.getMessage());
    }
  }

  /** The copy of the data kept in the slot; with load, read from file when the slot is empty. */
  public static synchronized ContextStore getSlot(DataSlot slot,Context c,boolean load) {
    // Without load an empty slot gives null; with load the store read from the file is kept in the
    // slot, and a failed read throws and leaves the slot empty.
    ContextStore s=(ContextStore)slots.get(slot);
    if(s==null && load) {
      s=loadFromFile(c);
      slots.put(slot,s);
    }
    return s;
  }

  public static synchronized void setSlot(DataSlot slot,ContextStore store) { slots.put(slot,store); }

  /** Empties the slot (unchanged: the data needed no save); the next screen reads the file again. */
  public static synchronized void releaseSlot(DataSlot slot,boolean unchanged) { slots.remove(slot); }

  public static File backupDir() {
    // Null when there is no external storage root; otherwise the folder path under it, which is
    // not created here.
    File root=android.os.Environment.getExternalStorageDirectory();
    return root==null ? null : new File(root,"Tasker/configs/auto");
  }

  /** The backup files of the folder by their time. */
  public static Map listBackups(File dir) {
    // A TreeMap keyed by modified time, so values run oldest first; two files with the same time
    // keep only the one listed later. A null folder or a failed listing gives an empty map.
    Map m=new TreeMap();
    File[] files=dir==null ? null : dir.listFiles();
    if(files!=null)
      for(File f : files)
        if(f.getName().endsWith(".xml")) m.put(f.lastModified(),f);
    return m;
  }

  /** Deletes the oldest backups past the keep count (0 keeps all). */
  public static void pruneBackups(android.content.res.Resources res,File dir,int keep) {
    if(keep<=0) return;
    java.util.List files=new java.util.ArrayList(listBackups(dir).values());
    // Deletes the oldest files until keep are left: with 7 backups and keep 5 it deletes entries 0
    // and 1. A failed delete is ignored.
    for(int i=0;i<files.size()-keep;i++) ((File)files.get(i)).delete();
  }

  public static ContextStore extractTask(BundleVarStore task) {
    // The store holds this same task object under its id, with no profiles, scenes or projects.
    ContextStore s=new ContextStore();
    s.tasks.put(task.getId(),task);
    return s;
  }

  /** The scene's name, then its elements as the scene editor lists them, one a line. */
  public static String describeScene(Scene scene,android.content.res.Resources res) {
    StringBuilder sb=new StringBuilder(scene.getName());
    for(Object e : scene.getElements()) sb.append("\n  ").append(((Element)e).getDescription(res));
    return sb.toString();
  }

  /** Writes the actions and states this device offers to fileName in the transfer folder: its path, or null. */
  public static String dumpCapabilities(String fileName) {
    ActionSpecs.initUnavailable(AppUtil.getAppContext(),false);
    StringBuilder xml=new StringBuilder("<capabilities>\n");
    ActionSpecs.appendAvailableXml(xml);
    StateTable.writeXmlStubs(xml);
    return writeDump(xml.append("</capabilities>\n"),fileName);
  }

  /** Writes the definitions of the actions, events and states to fileName in the transfer folder: its path, or null. */
  public static String dumpDataDefinition(android.content.res.Resources res,String fileName,boolean all) {
    Context context=AppUtil.getAppContext();
    ActionSpecs.initNames(context);
    EventSpecs.loadEventNames(context);
    StateTable.initNames(context);
    StringBuilder xml=new StringBuilder("<datadef>\n");
    ActionSpecs.appendSpecXml(res,all,xml);
    EventSpecs.appendEventsXml(res,xml);
    StateTable.writeXml(res,!all,xml);
    return writeDump(xml.append("</datadef>\n"),fileName);
  }

  private static String writeDump(StringBuilder xml,String fileName) {
    File dir=AppUtil.transferDir();
    File file=new File(dir,fileName);
    // Gives null when the folder neither exists nor can be made or when AppUtil.writeFile reports
    // failure; otherwise the file's path.
    return (dir.isDirectory() || dir.mkdirs()) && AppUtil.writeFile(xml.toString(),file,false) ? file.toString() : null;
  }

  /** Reads the state a screen saved with serialize(0).toBundle(). */
  public final void restore(Context c,String caller,android.os.Bundle b) {
    // Merges rather than replaces: profiles, tasks and scenes under the same id or name are
    // overwritten and others kept, and projects are appended, so restoring the same Bundle twice
    // lists each project twice.
    ContextStore s=new ContextStore(new ElementState(b));
    profiles.putAll(s.profiles);
    tasks.putAll(s.tasks);
    scenes.putAll(s.scenes);
    projects.addAll(s.projects);
  }

  public final String toXml(int version) { return serialize(version).toXml(); }

  public final void setChanged() { changed=true; }

  /** Changed since it was read or saved. */
  public final boolean isDirty() { return changed; }

  /** Files into the first project the profiles, tasks and scenes that are in none. */
  public final void tidy() {
    // With no project there is nowhere to file anything, so nothing changes.
    if(projects.isEmpty()) return;
    Project first=(Project)projects.get(0);
    for(Object id : profiles.keySet())
      if(getProfileProject((Integer)id)==-1) first.addProfile((Integer)id);
    // Unnamed tasks are not filed; they belong to the profile that runs them.
    for(Object id : tasks.keySet())
      if(((BundleVarStore)tasks.get(id)).hasName() && getTaskProject((Integer)id)==-1) first.getTaskIds().add((Integer)id);
    for(Object name : scenes.keySet())
      if(getSceneProject((String)name)==-1) first.getSceneNames().add((String)name);
  }

  /**
   * Unlike reload, this collects codes from every task, not only those of enabled profiles.
   */
  public final void prepare() { recalcActionSet(true); }

  /** Drops project entries of things that no longer exist; gives whether all was in order. */
  public final boolean checkIntegrity(boolean fix) {
    // With fix false it only reports; with fix true it removes the dangling entries through the
    // iterators, which is allowed during iteration.
    boolean ok=true;
    for(Object o : projects) {
      Project p=(Project)o;
      for(Iterator i=p.getProfileIds().iterator();i.hasNext();)
        if(!profiles.containsKey(i.next())) { ok=false; if(fix) i.remove(); }
      for(Iterator i=p.getTaskIds().iterator();i.hasNext();)
        if(!tasks.containsKey(i.next())) { ok=false; if(fix) i.remove(); }
      for(Iterator i=p.getSceneNames().iterator();i.hasNext();)
        if(!scenes.containsKey(i.next())) { ok=false; if(fix) i.remove(); }
    }
    return ok;
  }

  /** The tasks and scenes of a locked project are locked; the others are not. */
  public final void recheckLocks() {
    // Everything is unlocked first, so a task or scene that has left a locked project becomes
    // unlocked; one listed in several projects stays locked if any of them is locked.
    for(Object t : tasks.values()) ((BundleVarStore)t).setLocked(false);
    for(Object sc : scenes.values()) ((Scene)sc).setLocked(false);
    for(Object o : projects) {
      Project p=(Project)o;
      if(!p.isLocked()) continue;
      for(Integer id : p.getTaskIds()) if(tasks.containsKey(id)) getTask(id).setLocked(true);
      for(String name : p.getSceneNames()) if(scenes.containsKey(name)) getScene(name).setLocked(true);
    }
  }

  /** A profile whose task is missing is blocked (it can't be enabled); the others are not. */
  public final void updateStatus(android.content.pm.PackageManager pm) {
    // For a profile, hasProblem means an entry or exit task id that is not stored.
    for(Object p : profiles.values()) ((ContextData)p).setBlocked(hasProblem(p));
  }

  /** Records which entities of the types have a problem (see hasProblem). */
  public final void checkProblems(android.content.pm.PackageManager pm,EntityType[] types) {
    for(EntityType type : types) {
      java.util.List found=new java.util.ArrayList();
      // Types other than profile, task and scene get an empty list; each call replaces only the
      // lists of the types passed, and the others stay as before.
      Collection all=type==EntityType.Profile ? profiles.values() : type==EntityType.Task ? tasks.values() : type==EntityType.Scene ? scenes.values() : new java.util.ArrayList();
      for(Object e : all) if(hasProblem(e)) found.add(e);
      problems.put(type,found);
    }
  }

  /**
   * A profile naming a missing task, a task acting on a scene that is neither stored nor built in,
   * a scene element running a missing task.
   */
  private boolean hasProblem(Object e) {
    if(e instanceof ContextData) {
      for(int w=0;w<2;w++) if(((ContextData)e).hasTask(w) && !tasks.containsKey(((ContextData)e).getTaskId(w))) return true;
    } else if(e instanceof BundleVarStore) {
      BundleVarStore t=(BundleVarStore)e;
      for(int i=0;i<t.getActionCount();i++) {
        String name=sceneNamed(t.getAction(i));
        // Names containing % are variables resolved at run time and are not checked; empty names
        // are ignored and built-in scene names are accepted.
        if(name!=null && name.length()>0 && name.indexOf('%')==-1 && !scenes.containsKey(name) && !SceneUtils.isBuiltIn(name)) return true;
      }
    } else if(e instanceof Scene) {
      for(Object o : ((Scene)e).getElements())
        for(ElementEvent ev : ElementEvent.values()) {
          // Each element is checked for every ElementEvent; a null task name means none is set for
          // that event.
          String task=((Element)o).getEventTask(ev);
          if(task!=null && !hasTask(task)) return true;
        }
    }
    return false;
  }

  /** The entities with a problem (checked again now): an export must have none. */
  public final Collection findProblems(boolean forExport) {
    // All three types are checked again, then every recorded list is flattened into one
    // collection.
    checkProblems(null,new EntityType[] { EntityType.Profile,EntityType.Task,EntityType.Scene });
    java.util.List l=new java.util.ArrayList();
    for(Object found : problems.values()) l.addAll((Collection)found);
    return l;
  }

  /** Before an export: drops dangling project entries and unnamed tasks no profile runs, and the scenes' shown state. */
  public final void prepareForExport() {
    // Dangling project entries go first; then an unnamed task that neither entry nor exit of any
    // profile uses is removed through the iterator.
    checkIntegrity(true);
    for(Iterator i=tasks.values().iterator();i.hasNext();) {
      BundleVarStore t=(BundleVarStore)i.next();
      if(!t.hasName() && getProfilesForTask(t.getId()).isEmpty()) i.remove();
    }
    resetSceneStates();
  }

  public final boolean usesAction(int code) {
    for(Object t : tasks.values())
      for(int i=0;i<((BundleVarStore)t).getActionCount();i++)
        if(((BundleVarStore)t).getAction(i).getCode()==code) return true;
    return false;
  }

  /**
   * Saves to the data file (autobackup.xml); false when it can't be written. While the main
   * preference "lph" (backups kept) is above 0, a copy also goes to backupDir() as a dated backup
   * (the restore list), and the oldest past that count are deleted.
   */
  public final boolean saveToDisk(Context c,android.content.SharedPreferences prefs,android.content.res.Resources res,long time,boolean backup) {
    try {
      // The main file is written before any backup, and the backup is copied from that file, so it
      // matches what was just saved.
      saveToFile(c,AUTO_BACKUP);
      // The backup count comes from Settings.BACKUPS_KEPT, defaulting to 0, which with no
      // preferences means no backup copy.
      int keep=prefs==null ? 0 : prefs.getInt(Settings.BACKUPS_KEPT,0);
      File dir=backupDir();
      if(keep>0 && dir!=null && AppUtil.getExternalStorageDir()!=null) {
        dir.mkdirs();
        // Each backup is named by the current time in milliseconds; an IOException here also makes
        // the method return false, even though the main file was already written.
        java.nio.file.Files.copy(c.getFileStreamPath(AUTO_BACKUP).toPath(),new File(dir,"backup-"+System.currentTimeMillis()+".xml").toPath(),java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        pruneBackups(res,dir,keep);
      }
      return true;
    } catch(IOException e) {
      Logger.warn("ContextStore","saveToDisk: "+e.getMessage());
      return false;
    }
  }

  /** A path without a folder goes into the app's folder on external storage (AppUtil.transferDir). */
  public final boolean saveXml(StorageLocation where,String path,int version) {
    try {
      File f=new File(path);
      // A relative path goes under transferDir for EXTERNAL and under tempDir for any other
      // location; the parent folders are created first.
      if(!f.isAbsolute()) f=new File(where==StorageLocation.EXTERNAL ? AppUtil.transferDir() : AppUtil.tempDir(),path);
      f.getParentFile().mkdirs();
      Writer w=new OutputStreamWriter(new FileOutputStream(f),"UTF-8");
      try { w.write(toXml(version)); } finally { w.close(); }
      return true;
    } catch(IOException e) {
      Logger.warn("ContextStore","saveXml: "+e.getMessage());
      return false;
    }
  }

  /** Replaces the data with that of the file. */
  public final boolean importFile(Context c,File f,String caller,boolean keepProjects,boolean notify) {
    try {
      Reader r=new InputStreamReader(new FileInputStream(f),"UTF-8");
      ContextStore s;
      try { s=fromXml(r); } finally { r.close(); }
      // The file is parsed before anything is cleared, so a failed read leaves the data as it was;
      // the store is only marked changed, not saved.
      profiles.clear(); profiles.putAll(s.profiles);
      tasks.clear(); tasks.putAll(s.tasks);
      scenes.clear(); scenes.putAll(s.scenes);
      // Existing projects are kept only when keepProjects is set and the file has none; a file
      // with projects always replaces them.
      if(!keepProjects || !s.projects.isEmpty()) { projects.clear(); projects.addAll(s.projects); }
      setChanged();
      return true;
    } catch(IOException e) {
      return false;
    } catch(DataLoadException e) {
      return false;
    }
  }

  /**
   * Null for both a read failure and damaged XML, so the import methods check a single result.
   */
  private ContextStore readFile(File f) {
    try {
      Reader r=new InputStreamReader(new FileInputStream(f),"UTF-8");
      try { return fromXml(r); } finally { r.close(); }
    } catch(IOException e) {
      return null;
    } catch(DataLoadException e) {
      return null;
    }
  }

  public final ImportResult importProject(Context c,android.content.pm.PackageManager pm,File f) {
    // Only the first project of the file is taken; a file with no project or no readable data
    // gives the import_failed result.
    ContextStore s=readFile(f);
    if(s==null || s.projects.isEmpty()) return new ImportResult(R.string.import_failed,null);
    Project p=(Project)s.projects.get(0);
    Project np=new Project(p.getName());
    // Profiles may get new ids from copyProfileIn, and the new project lists those new ids.
    for(Integer id : p.getProfileIds()) { ContextData d=s.getProfile(id); if(d!=null) { ContextData n=copyProfileIn(d); np.addProfile(n.getId()); } }
    // Tasks are added under the lowest free id here, and the project lists the id addTask returns.
    for(Integer id : p.getTaskIds()) { BundleVarStore t=s.getTask(id); if(t!=null) np.getTaskIds().add(addTask(t)); }
    // A scene replaces any stored scene of the same name.
    for(String name : p.getSceneNames()) { Scene sc=s.getScene(name); if(sc!=null) { scenes.put(name,sc); np.getSceneNames().add(name); } }
    addProject(np);
    setChanged();
    return new ImportResult(np);
  }

  private ContextData copyProfileIn(ContextData d) {
    // Counts up from the profile's own id to the first free one: with 3 and 4 taken, profile 3
    // comes in as 5.
    int id=d.getId();
    while(profiles.containsKey(id)) id++;
    // The copy is built from the serialized profile with its id key replaced, so the profile read
    // from the file is not itself added.
    ElementState st=d.serialize(0);
    st.putInt("id",id);
    ContextData n=new ContextData(st);
    addProfile(n);
    return n;
  }

  public final ImportResult importProfile(Context c,File f,int project) {
    ContextStore s=readFile(f);
    // Only the first profile in id order is imported, and without its tasks.
    if(s==null || s.profiles.isEmpty()) return new ImportResult(R.string.import_failed,null);
    ContextData n=copyProfileIn((ContextData)s.profiles.values().iterator().next());
    fileProfile(n.getId(),project);
    setChanged();
    return new ImportResult(n);
  }

  public final ImportResult importTask(Context c,File f,int project) {
    ContextStore s=readFile(f);
    if(s==null || s.tasks.isEmpty()) return new ImportResult(R.string.import_failed,null);
    // The first task in id order is imported; addTask gives it a new id, the lowest free one.
    BundleVarStore t=(BundleVarStore)s.tasks.values().iterator().next();
    addTaskToProject(addTask(t),project);
    setChanged();
    return new ImportResult(t);
  }

  public final ImportResult importScene(Context c,File f,int project) {
    ContextStore s=readFile(f);
    if(s==null || s.scenes.isEmpty()) return new ImportResult(R.string.import_failed,null);
    Scene sc=(Scene)s.scenes.values().iterator().next();
    // The first scene by name is imported and replaces a stored scene of the same name.
    scenes.put(sc.getName(),sc);
    addSceneToProject(sc.getName(),project);
    setChanged();
    return new ImportResult(sc);
  }

  // projects

  public final int projectCount() { return projects.size(); }

  /** The project at the index, null when there is none (caller names the asker in the log). */
  public final Project getProject(int index,String caller) {
    // An index out of range is logged with the caller's tag and gives null instead of throwing.
    if(index<0 || index>=projects.size()) {
      Logger.warn("ContextStore","getProject: no project "+index+" ("+caller+")");
      return null;
    }
    return (Project)projects.get(index);
  }

  public final Project projectAt(int index) { return getProject(index,"projectAt"); }

  /**
   * The live list: changes made through it change the store without marking it changed.
   */
  public final java.util.List getProjects() { return projects; }

  public final void addProject(Project p) { projects.add(p); }

  public final String getProjectName(int index) { return getProject(index,"name").getName(); }

  /**
   * Exact, case-sensitive match; the first project with the name wins.
   */
  public final int getProjectIndex(String name) {
    for(int i=0;i<projects.size();i++)
      if(((Project)projects.get(i)).getName().equals(name)) return i;
    return -1;
  }

  public final boolean hasProjectNamed(String name) { return getProjectIndex(name)!=-1; }

  public final Project getProjectByName(String name) { int i=getProjectIndex(name); return i==-1 ? null : (Project)projects.get(i); }

  public final void setProjectIcon(int index,TaskerIcon icon) { getProject(index,"icon").setIcon(icon); setChanged(); }

  public final int projectEntityCount(int index) {
    Project p=getProject(index,"count");
    return p.getProfileIds().size()+p.taskCount()+p.getSceneNames().size();
  }

  /** With deleteContents the project's profiles, tasks and scenes go too; else they go to the first project. */
  public final void deleteProject(android.content.pm.PackageManager pm,int index,boolean deleteContents) {
    // Removes by index, so indexes of later projects shift down by one.
    Project p=(Project)projects.remove(index);
    if(deleteContents) {
      for(Integer id : p.getProfileIds()) profiles.remove(id);
      for(Integer id : p.getTaskIds()) tasks.remove(id);
      for(String name : p.getSceneNames()) scenes.remove(name);
    }
    // Without deleteContents the entities become unfiled and tidy files them into whatever project
    // is first now; with no project left, they stay unfiled.
    tidy();
    setChanged();
  }

  /** Closes the project's open profiles, so that a new one shows. */
  public final void makeRoomInProject(int index) {
    // Every profile the project lists that is still stored is collapsed.
    for(Object p : getProjectProfiles(index)) ((ContextData)p).collapse();
  }

  /** Each task keeps its own icon (BundleVarStore.getIcon), so no icon index is left to bring in step. */
  public final void refreshNamedIcons(Context c) {}

  public final ContextStore extractProject(android.content.pm.PackageManager pm,Project p) {
    // The extract shares the project, profile, task and scene objects with this store; it copies
    // the maps, not the entities.
    ContextStore s=new ContextStore();
    s.projects.add(p);
    for(Integer id : p.getProfileIds()) if(profiles.containsKey(id)) s.profiles.put(id,profiles.get(id));
    // the profiles' tasks come too: an unnamed one is in no project
    for(Object d : s.profiles.values()) for(int w=0;w<2;w++) if(tasks.containsKey(((ContextData)d).getTaskId(w))) s.tasks.put(((ContextData)d).getTaskId(w),getTask(((ContextData)d).getTaskId(w)));
    for(Integer id : p.getTaskIds()) if(tasks.containsKey(id)) s.tasks.put(id,tasks.get(id));
    for(String name : p.getSceneNames()) if(scenes.containsKey(name)) s.scenes.put(name,scenes.get(name));
    return s;
  }

  // profiles in projects

  public final int countProfiles() { return profiles.size(); }

  /** A new profile under the lowest free id, not yet added. */
  public final ContextData newProfile(Context c) {
    // Profile ids count up from 1, unlike task ids, which start at 0; the profile is not added to
    // the map.
    int id=1;
    while(profiles.containsKey(id)) id++;
    return new ContextData(id);
  }

  public final void deleteProfile(int id) {
    profiles.remove(id);
    // The cast makes List.remove remove the id as an object; remove(int) would remove the entry at
    // that index instead.
    for(Object p : projects) ((Project)p).getProfileIds().remove((Integer)id);
    setChanged();
  }

  public final void addProfileToProject(ContextData profile,int index) {
    addProfile(profile);
    fileProfile(profile.getId(),index);
  }

  public final void removeProfileFromProject(int index,int pid) { getProject(index,"rpfp").getProfileIds().remove((Integer)pid); }

  public final void fileProfile(int pid,int index) {
    Project p=getProject(index,"fp");
    if(p!=null) p.addProfile(pid);
  }

  public final void moveProfile(int pid,int index,int toPosition) { moveIn(getProject(index,"mp").getProfileIds(),(Integer)pid,toPosition); }

  public final void moveTask(int tid,int index,int toPosition) { moveIn(getProject(index,"mt").getTaskIds(),(Integer)tid,toPosition); }

  public final void moveScene(String name,int index,int toPosition) { moveIn(getProject(index,"ms").getSceneNames(),name,toPosition); }

  private static void moveIn(java.util.List l,Object o,int to) {
    // An element that is not in the list is not added.
    if(!l.remove(o)) return;
    // The position is clamped after the removal: in a list of 3, moving to 10 leaves 2 others and
    // puts the element at index 2, the end.
    l.add(Math.max(0,Math.min(to,l.size())),o);
  }

  public final int getProfileProject(int pid) {
    for(int i=0;i<projects.size();i++) if(((Project)projects.get(i)).containsProfile(pid)) return i;
    return -1;
  }

  /** The profiles of the project (all with -2), in its order. */
  public final java.util.List getProjectProfiles(int index) {
    java.util.List l=new java.util.ArrayList();
    // -2 gives every profile in ascending id order; otherwise the project's order, skipping ids
    // with no stored profile.
    if(index==-2) l.addAll(profiles.values());
    else for(Integer id : getProject(index,"gpp").getProfileIds()) if(profiles.containsKey(id)) l.add(profiles.get(id));
    return l;
  }

  public final java.util.List getProfilesForTask(int tid) {
    java.util.List l=new java.util.ArrayList();
    for(Object o : profiles.values()) {
      ContextData p=(ContextData)o;
      // Gives profile ids, not profiles; a profile that runs the task at entry and exit is listed
      // once.
      if(p.getTaskId(0)==tid || p.getTaskId(1)==tid) l.add(p.getId());
    }
    return l;
  }

  /** The profiles (other than the ones given) with a context in the slot. */
  public final java.util.List getProfilesWithCondition(Object[] except,int slot) {
    java.util.List l=new java.util.ArrayList();
    // Exclusion uses equals against the given objects, so the array must hold the profiles
    // themselves.
    java.util.List ex=except==null ? new java.util.ArrayList() : java.util.Arrays.asList(except);
    for(Object o : profiles.values())
      if(((ContextData)o).hasContext(slot) && !ex.contains(o)) l.add(o);
    return l;
  }

  public final BundleVarStore getProfileTask(ContextData profile,int which) { return getTask(profile.getTaskId(which)); }

  /** Takes the task off the profile; an unnamed task is deleted with it. */
  public final void unlinkTask(Context c,ContextData profile,int which) {
    int tid=profile.getTaskId(which);
    // -1 marks the slot as having no task.
    profile.setTaskId(which,-1);
    BundleVarStore t=getTask(tid);
    // Only an unnamed task is deleted; a named task stays stored and listed.
    if(t!=null && !t.hasName()) tasks.remove(tid);
    setChanged();
  }

  /**
   * Conditions by name, so registering a second with the same name replaces the first, whatever
   * its slot.
   */
  private final Map namedConditions=new TreeMap();

  public final void registerNamedCondition(PluginEvent condition) {
    if(condition.hasName()) namedConditions.put(condition.getName(),condition);
  }

  public final java.util.List getNamedConditionNames(int slot) {
    java.util.List l=new java.util.ArrayList();
    for(Object o : namedConditions.values())
      if(((PluginEvent)o).getType()==slot) l.add(((PluginEvent)o).getName());
    return l;
  }

  /**
   * The profile as its row shows it: its label, its contexts and its tasks (entry, exit), each a
   * line; withTasks adds each task's actions under it.
   */
  public final String describeProfile(ContextData profile,android.content.res.Resources res,boolean withTasks) {
    StringBuilder sb=new StringBuilder(profile.describe(res,true,false,false));
    for(int w=0;w<2;w++) {
      if(!profile.hasTask(w)) continue;
      BundleVarStore t=getTask(profile.getTaskId(w));
      // The arrows mark entry and exit; a task id with no stored task shows as "?".
      sb.append(w==0 ? "\n\u2192 " : "\n\u2190 ").append(t==null ? "?" : t.getDescription(res));
      if(t!=null && withTasks) appendActions(sb,t,res,"\n    ");
    }
    return sb.toString();
  }

  public final ContextStore extractProfile(ContextData profile) {
    ContextStore s=new ContextStore();
    s.addProfile(profile);
    for(int w=0;w<2;w++) if(profile.hasTask(w) && tasks.containsKey(profile.getTaskId(w))) s.tasks.put(profile.getTaskId(w),tasks.get(profile.getTaskId(w)));
    return s;
  }

  /** Every profile (with its tasks' names), task (with its actions) and scene (with its elements), a blank line after each. */
  public final String describeAll(android.content.res.Resources res) {
    StringBuilder sb=new StringBuilder();
    for(Object o : profiles.values()) sb.append(describeProfile((ContextData)o,res,false)).append("\n\n");
    for(Object o : tasks.values()) sb.append(describeTask((BundleVarStore)o,res)).append("\n\n");
    for(Object o : scenes.values()) sb.append(describeScene((Scene)o,res)).append("\n\n");
    return sb.toString();
  }

  /** The entity was edited: a task or scene takes the time (the lists' Edited order). */
  public final void entityChanged(Entity e) {
    // Only tasks and scenes record the time; any other entity only marks the store changed.
    if(e instanceof BundleVarStore) ((BundleVarStore)e).touch();
    else if(e instanceof Scene) ((Scene)e).touch();
    setChanged();
  }

  // tasks in projects

  public final boolean hasTask(int id) { return tasks.containsKey(id); }

  /** The named tasks of the project (all with -2), in its order. */
  public final java.util.ArrayList getTasks(int index) {
    java.util.ArrayList l=new java.util.ArrayList();
    // With -2 only named tasks are listed, in ascending id order; otherwise the project's order,
    // skipping ids with no stored task.
    if(index==-2) { for(Object t : tasks.values()) if(((BundleVarStore)t).hasName()) l.add(t); }
    else for(Integer id : getProject(index,"gt").getTaskIds()) if(tasks.containsKey(id)) l.add(tasks.get(id));
    return l;
  }

  public final java.util.ArrayList getTasksSorted(int index,TaskSort sort) {
    java.util.ArrayList l=getTasks(index);
    // Alpha ignores case and Created puts the oldest first; any other sort value keeps the order
    // getTasks gives.
    if(sort==TaskSort.Alpha)
      java.util.Collections.sort(l,new java.util.Comparator() {
        public int compare(Object a,Object b) { return ((BundleVarStore)a).getName().compareToIgnoreCase(((BundleVarStore)b).getName()); }
      });
    else if(sort==TaskSort.Created)
      java.util.Collections.sort(l,new java.util.Comparator() {
        public int compare(Object a,Object b) { return Long.compare(((BundleVarStore)a).getCreateTime(),((BundleVarStore)b).getCreateTime()); }
      });
    else if(sort==TaskSort.Edited)
      java.util.Collections.sort(l,new java.util.Comparator() {
        // b is compared before a, so the most recently edited task comes first.
        public int compare(Object a,Object b) { return Long.compare(((BundleVarStore)b).getEditTime(),((BundleVarStore)a).getEditTime()); }
      });
    return l;
  }

  public final java.util.ArrayList getTaskNames(java.util.List l) {
    java.util.ArrayList n=new java.util.ArrayList();
    for(Object t : l) n.add(((BundleVarStore)t).getName());
    return n;
  }

  public final java.util.ArrayList getTaskIcons(java.util.List l) {
    java.util.ArrayList n=new java.util.ArrayList();
    for(Object t : l) n.add(((BundleVarStore)t).getIcon());
    return n;
  }

  public final String getTaskName(int id) { BundleVarStore t=getTask(id); return t==null ? null : t.getName(); }

  public final int countTaskUses(int id) { return getProfilesForTask(id).size(); }

  public final int getTaskProject(int tid) {
    for(int i=0;i<projects.size();i++) if(((Project)projects.get(i)).containsTask(tid)) return i;
    return -1;
  }

  public final void addTaskToProject(int tid,int index) {
    Project p=getProject(index,"attp");
    // A missing project is logged by getProject and ignored here, and a task already listed is not
    // added twice.
    if(p!=null && !p.containsTask(tid)) p.getTaskIds().add(tid);
  }

  public final void removeTaskFromProject(int index,int tid) { getProject(index,"rtfp").getTaskIds().remove((Integer)tid); }

  public final boolean isTaskUnfiled(BundleVarStore task) { return getTaskProject(task.getId())==-1; }

  public final void deleteTask(int id) {
    tasks.remove(id);
    for(Object p : projects) ((Project)p).getTaskIds().remove((Integer)id);
    setChanged();
  }

  /**
   * Files the stored scenes that the task's actions act on and that are in no project into the
   * task's project (an unnamed task's: its profile's); gives whether any was filed.
   */
  public final boolean updateTaskScenes(Context c,BundleVarStore task) {
    int index=getTaskProject(task.getId());
    java.util.List users=getProfilesForTask(task.getId());
    // A task in no project takes the project of its first user, the profile with the lowest id;
    // with neither, index stays -1 and the loop never runs.
    if(index==-1 && !users.isEmpty()) index=getProfileProject((Integer)users.get(0));
    boolean filed=false;
    // Only stored scenes that are in no project are filed, so a scene another project holds is
    // never moved.
    for(int i=0;index!=-1 && i<task.getActionCount();i++) {
      String name=sceneNamed(task.getAction(i));
      if(name!=null && scenes.containsKey(name) && getSceneProject(name)==-1) {
        addSceneToProject(name,index);
        filed=true;
      }
    }
    return filed;
  }

  /** The scene the action acts on or shows (a scene action's, or a built-in panel action's layout), or null. */
  private static String sceneNamed(Action a) {
    int code=a.getCode();
    // Actions of category 102 take the scene from argument 0; other actions use the index
    // getPopupPanelIndex gives.
    int i=ActionSpecs.isKnownAction(code) && ActionSpecs.getActionCategory(code)==102 ? 0 : ActionSpecs.getPopupPanelIndex(code);
    // A negative index or one past the action's arguments gives null.
    return i<0 || i>=a.getArgCount() ? null : a.getArg(i).getText();
  }

  /** The task's name (its actions' names when it has none), then its actions as the task editor lists them, one a line. */
  public final String describeTask(BundleVarStore task,android.content.res.Resources res) {
    StringBuilder sb=new StringBuilder(task.getDescription(res));
    appendActions(sb,task,res,"\n  ");
    return sb.toString();
  }

  private static void appendActions(StringBuilder sb,BundleVarStore task,android.content.res.Resources res,String indent) {
    for(int i=0;i<task.getActionCount();i++) {
      Action a=task.getAction(i);
      // Actions are numbered from 1, and a condition is appended after the action's own text.
      sb.append(indent).append(i+1).append(". ").append(a.getDescription(res));
      if(a.hasCondition()) sb.append(' ').append(res.getString(R.string.condition_if)).append(' ').append(a.getConditions().describe(res));
    }
  }

  // scenes

  public final void addScene(Scene scene) { scenes.put(scene.getName(),scene); }

  public final Scene getScene(String name) { return (Scene)scenes.get(name); }

  /** The scenes of the project (all with -2). */
  public final java.util.ArrayList getScenes(int index,SceneSort sort,boolean userOnly) {
    java.util.ArrayList l=new java.util.ArrayList();
    if(index==-2) l.addAll(scenes.values());
    else for(String name : getProject(index,"gs").getSceneNames()) if(scenes.containsKey(name)) l.add(scenes.get(name));
    // Same orders as getTasksSorted: Alpha ignores case, Created puts the oldest first, Edited the
    // newest first, anything else keeps the list order.
    if(sort==SceneSort.Alpha)
      java.util.Collections.sort(l,new java.util.Comparator() {
        public int compare(Object a,Object b) { return ((Scene)a).getName().compareToIgnoreCase(((Scene)b).getName()); }
      });
    else if(sort==SceneSort.Created)
      java.util.Collections.sort(l,new java.util.Comparator() {
        public int compare(Object a,Object b) { return Long.compare(((Scene)a).getCreateTime(),((Scene)b).getCreateTime()); }
      });
    else if(sort==SceneSort.Edited)
      java.util.Collections.sort(l,new java.util.Comparator() {
        public int compare(Object a,Object b) { return Long.compare(((Scene)b).getEditTime(),((Scene)a).getEditTime()); }
      });
    return l;
  }

  private int getSceneProject(String name) {
    for(int i=0;i<projects.size();i++) if(((Project)projects.get(i)).containsScene(name)) return i;
    return -1;
  }

  public final void addSceneToProject(String name,int index) {
    Project p=getProject(index,"astp");
    if(p!=null && !p.containsScene(name)) p.getSceneNames().add(name);
  }

  public final void removeSceneFromProject(int index,String name) { getProject(index,"rsfp").getSceneNames().remove(name); }

  public final void deleteScene(String name) {
    scenes.remove(name);
    for(Object p : projects) ((Project)p).getSceneNames().remove(name);
    setChanged();
  }

  /** How many tasks act on the scene. */
  public final int countSceneLinks(android.content.pm.PackageManager pm,String name) {
    int n=0;
    // The break counts each task once, even when several of its actions name the scene.
    for(Object t : tasks.values())
      for(int i=0;i<((BundleVarStore)t).getActionCount();i++)
        if(name.equals(sceneNamed(((BundleVarStore)t).getAction(i)))) { n++; break; }
    return n;
  }

  /** The stored scenes go back to their saved state: portrait, no local variables. */
  public final void resetSceneStates() {
    for(Object sc : scenes.values()) ((Scene)sc).resetState();
  }

  public final ContextStore extractScene(Scene scene) {
    ContextStore s=new ContextStore();
    s.addScene(scene);
    return s;
  }

  public final boolean linkTargetExists(SceneLink link) { return link.getTargetType()==LinkType.Task ? hasTask(link.getTaskId()) : scenes.containsKey(link.getSceneName()); }

  public final Object getLinkTarget(SceneLink link) { return link.getTargetType()==LinkType.Task ? getTask(link.getTaskId()) : getScene(link.getSceneName()); }

  // VarScope: the variables a project's tasks use

  public final Set getVarNames(int projectId,boolean includeBuiltIn) {
    Set names=new HashSet();
    // An id outside the project list means every task, unnamed ones too; an id inside it means the
    // tasks that project lists.
    for(Object t : projectId<0 || projectId>=projects.size() ? new java.util.ArrayList(tasks.values()) : getTasks(projectId))
      ((BundleVarStore)t).collectVarNames(false,names,false,includeBuiltIn,false);
    return names;
  }

  public final void addVarNames(int ownerId,int projectId,Set names) {
    BundleVarStore t=getTask(ownerId);
    if(t!=null) t.collectVarNames(false,names,false,false,false);
  }

  /** The named context of the kind (slot) with the name, null when none. */
  public final PluginEvent getNamedCondition(int slot,String name) {
    PluginEvent c=(PluginEvent)namedConditions.get(name);
    // A condition registered under the name but with another slot counts as none.
    return c!=null && c.getType()==slot ? c : null;
  }

  /** Moves the project from one tab position to another. */
  public final void moveProject(int from,int to) {
    if(from<0 || from>=projects.size() || to<0 || to>=projects.size()) return;
    // Removal comes first, then insertion at to: [A,B,C] from 0 to 2 gives [B,C] and then [B,C,A].
    projects.add(to,projects.remove(from));
    setChanged();
  }

  /** Gives the scene a new name, in the projects too; false when the new name is taken. */
  public final boolean renameScene(String oldName,String newName) {
    Scene scene=getScene(oldName);
    // A missing scene fails, and so does renaming to its current name, because that name is
    // already a key.
    if(scene==null || scenes.containsKey(newName)) return false;
    // The map is keyed by name, so the entry is removed under the old name and put back under the
    // new one.
    scenes.remove(oldName);
    scene.setName(newName);
    scene.touch();
    scenes.put(newName,scene);
    for(Object o : projects) {
      java.util.List names=((Project)o).getSceneNames();
      int i=names.indexOf(oldName);
      // Each project's entry is replaced in place, so the scene keeps its position in that
      // project.
      if(i!=-1) names.set(i,newName);
    }
    setChanged();
    return true;
  }
}
