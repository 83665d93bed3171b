/*
 * Two orientation values that key per-orientation element geometry and choose a slider's bar
 * direction.
 */
package net.ixletro.android.tasker;

/**
 * A layout orientation: each element keeps its geometry once per constant, so values() must stay
 * these two. A slider uses the same constants for a horizontal (Land) or vertical (Port) bar.
 */
public enum Orientation {
    Land, Port
}
