/*
 * Contract for objects that write themselves into an ElementState for a given format version.
 */
package net.ixletro.android.tasker;

/**
 * Something that saves itself as an ElementState.
 */
public interface Packable {
  ElementState serialize(int version);
}
