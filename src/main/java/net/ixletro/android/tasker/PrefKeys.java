/*
 * Constants naming the app's SharedPreferences files and, for the state file, the keys stored in
 * it. These short strings are the names written on the device, so changing one loses every value
 * saved under the old name.
 */
package net.ixletro.android.tasker;

/**
 * Names of the app's SharedPreferences files.
 */
public final class PrefKeys {

  private PrefKeys() {}

  /** Global user variables, keyed by the variable name with its prefix. */
  public static final String VARIABLES="vars";

  /** General settings and state of the app. */
  public static final String MAIN="main";

  /** Last known locations. */
  public static final String LOCATIONS="locs";

  /** The app's own state file (AppUtil.getStatePrefs): install and validation dates, screen state. */
  public static final String STATE="state";

  /** In the state file: when the app was first started (ms). */
  public static final String INSTALL_DATE="insd";

  /** In the state file: when the licence was last validated online (ms); the menu checks the same "vdd". */
  public static final String VALIDATED_DATE="vdd";

  /** In the state file: when the licence and updates were last checked (ms). */
  public static final String LAST_UPDATE_CHECK="luc";
}
