/*
 * A checked exception, so callers of the load must catch or declare it.
 */
package net.ixletro.android.tasker;

/**
 * The saved data file could not be read: unreadable or damaged (the cause tells which).
 */
public class ConfigReadException extends Exception {
  public ConfigReadException(String message,Throwable cause) {
    super(message,cause);
  }
}
