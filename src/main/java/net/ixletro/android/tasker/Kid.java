/*
 * Tells whether the code is running under a package name other than the package its R class
 * belongs to.
 */
package net.ixletro.android.tasker;

import android.content.Context;

/**
 * Kid apps: standalone apps built from this code under another package, carrying their own
 * configuration.
 */
public final class Kid {

  private Kid() {}

  /**
   * True when running under a package other than the one the code was built for.
   */
  public static boolean isKidApp(Context context) {
    return !context.getPackageName().equals(R.class.getPackage().getName());
  }
}
