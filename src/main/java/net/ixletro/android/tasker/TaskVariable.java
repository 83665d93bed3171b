/*
 * Immutable name and value pair whose value is always held as a string; the int constructor
 * converts it, so 7 becomes "7".
 */
package net.ixletro.android.tasker;

/**
 * A local variable name and value handed to the task run for a scene element event.
 */
public class TaskVariable {

  public final String name;
  public final String value;

  public TaskVariable(String name,String value) {
    this.name=name;
    this.value=value;
  }

  public TaskVariable(String name,int value) {
    this(name,String.valueOf(value));
  }
}
