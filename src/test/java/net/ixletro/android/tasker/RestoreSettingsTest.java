/*
 * Runs a profile flagged to restore settings through the real monitor and execute paths under
 * Robolectric. The test seeds starting values for night mode, airplane radios, network mode and
 * ringtone, then builds a four-action task and a one-context profile. It saves the store as the
 * auto backup, starts the monitor, and toggles a sticky battery broadcast between plugged and
 * unplugged. deliver() stands in for the system: it drains started services in order and routes
 * each intent to MonitorRun or TaskRun. Plugging must apply the task's values, and unplugging must
 * bring the earlier ones back.
 */
package net.ixletro.android.tasker;

import static net.ixletro.android.tasker.TaskRun.act;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A profile that restores settings: what its enter task set is back when it ends. */
@RunWith(RobolectricTestRunner.class)
public class RestoreSettingsTest {

  private final Application app=RuntimeEnvironment.getApplication();
  /**
   * A single MonitorRun serves the whole test, so the state built by the start request is still
   * there when the later power changes are handed to it.
   */
  private final MonitorRun monitor=new MonitorRun();

  /** Idles the main looper, hands the monitor its intents and runs the tasks queued on ExecuteService, as the system would. */
  private void deliver() throws Exception {
    // Idling first lets queued broadcasts reach their receivers, and those receivers may start the
    // services that the loop below picks up.
    shadowOf(Looper.getMainLooper()).idle();
    // The loop runs until no started service is left. Any intent handled here may start more
    // services, and the idle at the bottom of the loop lets those queue before the next poll.
    for(Intent i;(i=shadowOf(app).getNextStartedService())!=null;) {
      // An intent with no component maps to the empty string, matches neither service and is
      // dropped.
      String cls=i.getComponent()==null ? "" : i.getComponent().getClassName();
      if(cls.equals(MonitorService.class.getName())) monitor.handOn(i);
      else if(cls.equals(ExecuteService.class.getName())) TaskRun.runService();
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private void power(int plugged) throws Exception {
    // The broadcast is sticky so that a later read of the battery state sees the new plugged
    // value. The level is 60 of a scale of 100.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged",plugged).putExtra("level",60).putExtra("scale",100));
    // A plugged value of 0 sends the disconnected action; any other value sends the connected
    // action.
    app.sendBroadcast(new Intent(plugged==0 ? Intent.ACTION_POWER_DISCONNECTED : Intent.ACTION_POWER_CONNECTED));
    deliver();
  }

  /** The device's sounds: two ringtones, by id and title. */
  public static class Media extends android.content.ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public android.database.Cursor query(android.net.Uri uri,String[] cols,String sel,String[] args,String order) {
      // A null projection falls back to the two columns _id and title.
      android.database.MatrixCursor c=new android.database.MatrixCursor(cols!=null ? cols : new String[] {"_id","title"});
      for(int id=1;id<=2;id++) {
        // A numeric last path segment limits the result to that id; for example, .../media/1
        // yields only row 1. Any other URI yields both rows.
        if(uri.getLastPathSegment().matches("\\d+") && Long.parseLong(uri.getLastPathSegment())!=id) continue;
        Object[] row=new Object[c.getColumnCount()];
        // Every column other than _id gets the title, so id 2 reads as "Tone2".
        for(int i=0;i<row.length;i++) row[i]=c.getColumnName(i).equals("_id") ? (Object)id : "Tone"+id;
        c.addRow(row);
      }
      return c;
    }
    @Override public String getType(android.net.Uri uri) { return "audio/ogg"; }
    @Override public android.net.Uri insert(android.net.Uri uri,android.content.ContentValues v) { return null; }
    @Override public int delete(android.net.Uri uri,String s,String[] a) { return 0; }
    @Override public int update(android.net.Uri uri,android.content.ContentValues v,String s,String[] a) { return 0; }
  }

  /** Night mode, airplane radios, mobile network type, set by a plugged-in profile, come back when it is unplugged. */
  @Test
  public void settingsComeBackWhenTheProfileEnds() throws Exception {
    UiModeManager um=(UiModeManager)app.getSystemService("uimode");
    um.setNightMode(UiModeManager.MODE_NIGHT_NO);
    Settings.Global.putString(app.getContentResolver(),"airplane_mode_radios","bluetooth,cell");
    // Android answers the monitor's Settings.System read of this key from Settings.Global; Robolectric keeps the tables apart
    Settings.System.putString(app.getContentResolver(),"airplane_mode_radios","bluetooth,cell");
    // This value, set before the profile runs, is the one expected back after unplugging.
    Settings.Global.putInt(app.getContentResolver(),"preferred_network_mode",1);
    Robolectric.setupContentProvider(Media.class,"media");
    android.net.Uri tone1=android.net.Uri.parse("content://media/internal/audio/media/1");
    // Registers a duration of 1000 and no preparation delay for tone1, so ShadowMediaPlayer can
    // prepare that URI when it is read as the default ringtone.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,tone1),new ShadowMediaPlayer.MediaInfo(1000,0));
    android.media.RingtoneManager.setActualDefaultRingtoneUri(app,android.media.RingtoneManager.TYPE_RINGTONE,tone1);

    // A fresh store is built here and written to the auto backup below, which is where the monitor
    // takes its profiles from.
    ContextStore store=new ContextStore();
    BundleVarStore task=ContextStore.createTask();
    task.setName("Set");
    // Night Mode On; Airplane Radios wifi and nfc (bluetooth, cell, nfc, wifi, wimax); 3G Only
    for(Action a : new Action[] {act(989,UiModeManager.MODE_NIGHT_YES),act(323,false,false,true,true,false),act(735,1),act(457,2,"content://media/internal/audio/media/2")})
      task.addAction(a);
    ContextData p=new ContextData(1);
    p.setName("Plugged");
    // The context's state is assembled in serialized form: a code, an argument count of 1, and
    // argument 0 stored under its indexed key as a serialized ActionArg whose value is 1.
    ElementState s=new ElementState("State",1);
    s.putInt("code",10);
    s.putInt("argc",1);
    ActionArg source=new ActionArg(0);
    source.setValue(1);
    s.putState(ElementState.indexedKey("arg",0),source.serialize(0));
    p.setContext(4,new ActivationState(s));
    // The enter task is referenced by the id that addTask returns, so the task must be in the
    // store before the profile is added.
    p.setTaskId(0,store.addTask(task));
    ElementState ps=p.serialize(0);
    // The restore flag is written into the serialized form, and a new ContextData is built from
    // it, so the profile that gets stored carries "flags".
    ps.putInt("flags",ContextData.FLAG_RESTORE_SETTINGS);
    store.addProfile(new ContextData(ps));
    // Unplugging before the monitor starts makes the profile begin inactive, so the later plug is
    // a change that activates it.
    power(0);
    store.saveToFile(app,ContextStore.AUTO_BACKUP);
    MonitorService.setMonitorEnabled(app,true);
    MonitorService.sendStartRequest(app);
    deliver();

    // Plugging activates the profile and runs its enter task; the asserts below check each of the
    // four values the task set.
    power(1);
    assertEquals(UiModeManager.MODE_NIGHT_YES,um.getNightMode());
    assertEquals("nfc,wifi",Settings.Global.getString(app.getContentResolver(),"airplane_mode_radios"));
    assertEquals(2,Settings.Global.getInt(app.getContentResolver(),"preferred_network_mode"));
    assertEquals("content://media/internal/audio/media/2",android.media.RingtoneManager.getActualDefaultRingtoneUri(app,android.media.RingtoneManager.TYPE_RINGTONE).toString());

    // Unplugging ends the profile, and every setting must return to its value from before the task
    // ran.
    power(0);
    assertEquals(UiModeManager.MODE_NIGHT_NO,um.getNightMode());
    assertEquals("bluetooth,cell",Settings.Global.getString(app.getContentResolver(),"airplane_mode_radios"));
    assertEquals(1,Settings.Global.getInt(app.getContentResolver(),"preferred_network_mode"));
    assertEquals(tone1,android.media.RingtoneManager.getActualDefaultRingtoneUri(app,android.media.RingtoneManager.TYPE_RINGTONE));
  }
}
