/*
 * A plain enum with no fields or methods; inserting a constant anywhere but at the end shifts
 * every later ordinal.
 */
package net.ixletro.android.tasker;

/**
 * The three kinds of plugin: actions, conditions (states) and events. PluginRegistry indexes its
 * per-kind tables by ordinal, so the order of the constants is fixed.
 */
public enum EventKind {
    Action,
    Condition,
    Event
}
