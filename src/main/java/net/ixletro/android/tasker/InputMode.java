package net.ixletro.android.tasker;

/**
 * How many items of an element's list the user may pick: none or a single one.
 */
public enum InputMode {
    None, Single
}
