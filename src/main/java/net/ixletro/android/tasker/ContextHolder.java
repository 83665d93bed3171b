/*
 * Keeps one shared Context behind synchronized set and get, so every thread reads the latest value
 * written.
 */
package net.ixletro.android.tasker;

import android.content.Context;

/**
 * Keeps the application context for code that has none at hand (set when the monitor starts).
 */
public final class ContextHolder {

  private static Context context;

  private ContextHolder() {}

  public static synchronized void set(Context c) {
    // Null clears the holder; otherwise the application context is kept when the given context has
    // one, and the given context itself when it has none.
    context=c==null ? null : c.getApplicationContext()!=null ? c.getApplicationContext() : c;
  }

  /**
   * Null until set.
   */
  public static synchronized Context get() { return context; }
}
