package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** Third-party actions in a task run by ExecuteService. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyActionsTest {

  private final Application app=RuntimeEnvironment.getApplication();

  private static Action act(int code,Object... args) {
    Action a=new Action(code);
    for(int i=0;i<args.length;i++) {
      if(args[i] instanceof Integer) a.setArg(i,((Integer)args[i]).intValue());
      else if(args[i] instanceof Boolean) a.setArg(i,((Boolean)args[i]).booleanValue());
      else a.setArg(i,(String)args[i]);
    }
    return a;
  }

  /** BeyondPod installed gets its command; WidgetLocker missing fails and stops the task. */
  @Test
  public void installedAppIsStartedWithItsCommandAndAMissingOneStopsTheTask() throws Exception {
    PackageInfo pkg=new PackageInfo();
    pkg.packageName="mobi.beyondpod";
    pkg.applicationInfo=new ApplicationInfo();
    pkg.applicationInfo.packageName=pkg.packageName;
    shadowOf(app.getPackageManager()).installPackage(pkg);
    ComponentName main=new ComponentName(pkg.packageName,"mobi.beyondpod.Main");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
    IntentFilter launcher=new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(main,launcher);

    BundleVarStore task=new BundleVarStore();
    task.setName("T");
    task.addAction(act(555,3));
    task.addAction(act(458,0));
    task.addAction(act(547,"%Tpdone","yes",false,false));
    ExecuteService.runTask(app,task,0,-1,-1,null,null);
    ServiceController<ExecuteService> c=Robolectric.buildService(ExecuteService.class).create().startCommand(0,1);
    long end=System.currentTimeMillis()+10000;
    while(ExecuteService.isRunning() && System.currentTimeMillis()<end) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(2);
    }
    ShadowLooper.idleMainLooper();
    c.destroy();

    Intent sent=shadowOf(app).getNextStartedActivity();
    assertEquals(main,sent.getComponent());
    assertEquals(3,sent.getIntExtra("command",-1));
    assertNull(shadowOf(app).getNextStartedActivity());
    String log=new String(Files.readAllBytes(new File(app.getFilesDir(),RunLog.FILE_NAME).toPath()),StandardCharsets.UTF_8);
    assertTrue(log,log.contains("Action T.2 458 Err"));
    assertEquals("",TaskerVariables.getStoredOrEmpty(app,"%Tpdone"));
  }
}
