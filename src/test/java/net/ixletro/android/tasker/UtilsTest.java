/*
 * Robolectric test that writes device settings through the application's content resolver and
 * checks what TaskerVariables.replaceVars gives for the %AIR and %DTOUT built-ins. Each setting is
 * written before the replacement call that reads it.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Device settings as the variables read them through AppUtil: a setting named by its action code
 * is found in Settings.Global when it has moved there (airplane mode), else in Settings.System.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

  @Test
  public void settingVariablesReadSystemAndGlobalSettings() {
    Application c = RuntimeEnvironment.getApplication();
    Settings.Global.putInt(c.getContentResolver(), "airplane_mode_on", 1);
    Settings.System.putInt(c.getContentResolver(), "screen_off_timeout", 90000);
    // The timeout is stored in milliseconds and shown in seconds (90000 gives 90), and airplane
    // mode 1 gives on.
    assertEquals("on 90", TaskerVariables.replaceVars(c, "%AIR %DTOUT", false, null));

    Settings.Global.putInt(c.getContentResolver(), "airplane_mode_on", 0);
    assertEquals("off", TaskerVariables.replaceVars(c, "%AIR", false, null));
  }
}
