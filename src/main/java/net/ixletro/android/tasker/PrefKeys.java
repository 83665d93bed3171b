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
}
