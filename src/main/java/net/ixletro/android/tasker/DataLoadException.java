/*
 * Unchecked, so callers need not declare it; messageId ignores its context and gives one string id
 * for every instance.
 */
package net.ixletro.android.tasker;

/**
 * Stored data that can't be read back: a wrong type, a newer version or a damaged file.
 */
public class DataLoadException extends RuntimeException {
  public DataLoadException(String message) {
    super(message);
  }

  /** The string shown when the data can't be read. */
  public int messageId(android.content.Context c) { return R.string.data_load_failed; }
}
