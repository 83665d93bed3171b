/*
 * Lists the three window kinds a scene can use: overlay, dialog and full-window activity.
 */
package net.ixletro.android.tasker;

/**
 * The kind of window a scene is shown in.
 */
public enum WindowType {
    Overlay, Dialog, ActivityFullWindow
}
