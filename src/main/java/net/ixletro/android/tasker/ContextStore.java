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
public class ContextStore implements Packable {

  public static final String AUTO_BACKUP="autobackup.xml";

  private static final String TYPE_NAME="Data";
  private static final String TASK_TYPE_NAME="Task";
  private static final String KEY_PROFILE="prof";
  private static final String KEY_TASK="task";
  private static final String KEY_ID="id";
  private static final String KEY_NAME="name";
  private static final String KEY_PRIORITY="pri";
  private static final String KEY_ICON="icon";
  private static final String KEY_ACTION="act";

  // the store the monitor works from
  private static ContextStore current;

  private final Map profiles=new TreeMap();
  private final Map tasks=new TreeMap();
  private final Map taskIcons=new HashMap();
  private final Set actionCodes=new HashSet();
  private boolean changed;
  // where it was loaded from, for reload
  private Context context;
  private String fileName;
  private long fileTime;

  public ContextStore() {}

  public ContextStore(ElementState state) {
    state.checkVersion(TYPE_NAME,1);
    for(int i=0;state.has(ElementState.indexedKey(KEY_PROFILE,i));i++)
      addProfile(new ContextData(state.getState(ElementState.indexedKey(KEY_PROFILE,i))));
    for(int i=0;state.has(ElementState.indexedKey(KEY_TASK,i));i++)
      readTask(state.getState(ElementState.indexedKey(KEY_TASK,i)));
  }

  private void readTask(ElementState s) {
    s.checkVersion(TASK_TYPE_NAME,1);
    BundleVarStore task=createTask();
    task.setName(s.getString(KEY_NAME));
    task.setPriority(s.getInt(KEY_PRIORITY));
    for(int i=0;s.has(ElementState.indexedKey(KEY_ACTION,i));i++) {
      Action a=new Action(s.getState(ElementState.indexedKey(KEY_ACTION,i)));
      a.setTaskName(s.getString(KEY_NAME));
      task.addAction(a);
    }
    int id=s.getInt(KEY_ID);
    tasks.put(id,task);
    if(s.has(KEY_ICON)) taskIcons.put(id,s.getString(KEY_ICON));
  }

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
      if(task.getName()!=null) s.putString(KEY_NAME,task.getName());
      s.putInt(KEY_PRIORITY,task.getPriority());
      if(taskIcons.containsKey(e.getKey())) s.putString(KEY_ICON,(String)taskIcons.get(e.getKey()));
      for(int a=0;a<task.getActionCount();a++)
        s.putState(ElementState.indexedKey(KEY_ACTION,a),task.getAction(a).serialize(version));
      state.putState(ElementState.indexedKey(KEY_TASK,i++),s);
    }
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
    File f=c.getFileStreamPath(name);
    Writer w=new OutputStreamWriter(new FileOutputStream(f),"UTF-8");
    try {
      w.write(toXml());
    } finally {
      w.close();
    }
    changed=false;
    if(c==context && name.equals(fileName)) fileTime=f.lastModified();
  }

  /**
   * Reads the named file of the app's files folder; a missing file gives an empty store. A damaged
   * file gives DataLoadException, an unreadable one IOException.
   */
  public static ContextStore loadFromFile(Context c,String name) throws IOException {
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
    try {
      ContextStore store=loadFromFile(c,AUTO_BACKUP);
      synchronized(ContextStore.class) {
        current=store;
      }
      return store;
    } catch(IOException e) {
      throw new ConfigReadException(AUTO_BACKUP+": "+e.getMessage(),e);
    } catch(DataLoadException e) {
      throw new ConfigReadException(AUTO_BACKUP+": "+e.getMessage(),e);
    }
  }

  /**
   * The store the monitor works from, loaded first if need be; empty when it can't be read.
   */
  public static synchronized ContextStore get(Context c) {
    if(current==null) {
      try {
        load(c);
      } catch(ConfigReadException e) {
        Logger.warn("ContextStore","get: "+e.getMessage());
        current=new ContextStore();
      }
    }
    return current;
  }

  /**
   * Reads the file again when it changed since it was read (or always, with force).
   */
  public final void reload(boolean force) {
    if(context==null) return;
    File f=context.getFileStreamPath(fileName);
    if(!force && f.lastModified()==fileTime) return;
    try {
      ContextStore fresh=loadFromFile(context,fileName);
      profiles.clear();
      profiles.putAll(fresh.profiles);
      tasks.clear();
      tasks.putAll(fresh.tasks);
      taskIcons.clear();
      taskIcons.putAll(fresh.taskIcons);
      fileTime=fresh.fileTime;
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
    int id=0;
    while(tasks.containsKey(id)) id++;
    tasks.put(id,task);
    return id;
  }

  /**
   * Null when there is no such task.
   */
  public final BundleVarStore getTask(int id) { return (BundleVarStore)tasks.get(id); }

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
    Integer id=taskIdByName(name);
    String icon=id==null ? null : (String)taskIcons.get(id);
    return new ImageRef(icon==null ? "" : icon);
  }

  /**
   * The enter and exit tasks of the enabled profiles.
   */
  private Set activeTasks() {
    Set set=new HashSet();
    for(Object o : profiles.values()) {
      ContextData p=(ContextData)o;
      if(!p.isEnabled()) continue;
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
}
