package net.ixletro.android.tasker;

/**
 * Stored data that can't be read back: a wrong type, a newer version or a damaged file.
 */
public class DataLoadException extends RuntimeException {
  public DataLoadException(String message) {
    super(message);
  }
}
