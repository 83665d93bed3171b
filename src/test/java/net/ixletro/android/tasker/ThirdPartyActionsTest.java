/*
 * Runs one task of three actions through ExecuteService, with one app's package and launcher
 * activity installed in the package manager. The first action, code 555 with argument 3, must
 * start that activity with the extra command=3. The second, code 458, targets an app that is not
 * installed: it must be logged as an error and must stop the task. The third, which sets %Tpdone,
 * therefore never runs.
 */
package net.ixletro.android.tasker;

import static net.ixletro.android.tasker.TaskRun.act;
import static net.ixletro.android.tasker.TaskRun.run;
import static net.ixletro.android.tasker.TaskRun.task;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Third-party actions in a task run by ExecuteService. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyActionsTest {

  private final Application app=RuntimeEnvironment.getApplication();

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
    // The activity is registered with a MAIN/LAUNCHER filter so that the package has a launcher
    // activity to resolve.
    IntentFilter launcher=new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(main,launcher);

    run(task("T",act(555,3),act(458,0),act(547,"%Tpdone","yes",false,false)));

    Intent sent=shadowOf(app).getNextStartedActivity();
    assertEquals(main,sent.getComponent());
    assertEquals(3,sent.getIntExtra("command",-1));
    // Exactly one activity was started; the failing second action started none.
    assertNull(shadowOf(app).getNextStartedActivity());
    String log=new String(Files.readAllBytes(new File(app.getFilesDir(),RunLog.FILE_NAME).toPath()),StandardCharsets.UTF_8);
    // The run log names the failing action as task T, action 2, code 458.
    assertTrue(log,log.contains("Action T.2 458 Err"));
    assertEquals("",TaskerVariables.getStoredOrEmpty(app,"%Tpdone"));
  }
}
