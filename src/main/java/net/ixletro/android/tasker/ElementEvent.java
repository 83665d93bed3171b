/*
 * Lists the event kinds a scene element can report to its handler.
 */
package net.ixletro.android.tasker;

/**
 * The kinds of event a scene element reports to its scene.
 */
public enum ElementEvent {
    Click, LongClick, Stroke, ValueSelected, ItemSelected, Key, IconClick
}
