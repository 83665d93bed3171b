/*
 * Ways a scene can be displayed. The ordinals are stored as ints, so the constant order matters.
 */
package net.ixletro.android.tasker;

public enum DisplayMode {
    Overlay, Dialog, Activity
}
