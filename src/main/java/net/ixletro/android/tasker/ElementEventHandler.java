/*
 * Defines the callback through which an element passes an event and its task variables to a
 * receiver.
 */
package net.ixletro.android.tasker;

/**
 * Receives the events an element fires, with the event's variables (normally the scene, which
 * runs the task tied to the event).
 */
public interface ElementEventHandler {
    void onElementEvent(Element element, ElementEvent event, TaskVariable[] vars);
}
