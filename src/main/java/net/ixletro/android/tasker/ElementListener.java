/*
 * Defines the question an element asks its host: whether a given event should be reported.
 */
package net.ixletro.android.tasker;

/**
 * The host an element is shown in; it says which events it wants reported.
 */
public interface ElementListener {
    boolean isListening(ElementEvent event);
}
