/*
 * Stores a serialized list of variable names on an Intent under one fixed extra key, so the
 * receiving edit screen can read it back with the same key.
 */
package net.ixletro.android.tasker;

import android.content.Intent;

/**
 * Passes the variables relevant to an edit on to a plugin's edit screen.
 */
public final class VarNameUtil {

  /** Intent extra holding the serialized list of relevant variable names. */
  public static final String EXTRA_RELEVANT_VARS="net.ixletro.android.tasker.RELEVANT_VARIABLES";

  private VarNameUtil() {}

  /**
   * putExtra replaces any earlier value under this key.
   */
  public static void putRelevantVars(Intent intent,String serializedNames) {
    intent.putExtra(EXTRA_RELEVANT_VARS,serializedNames);
  }
}
