/*
 * Names the three situations in which an element's item list is displayed; ElementAdapter checks
 * it.
 */
package net.ixletro.android.tasker;

/**
 * What an element's item list is shown for: editing the scene (Build), a scene shown while it is
 * edited (DisplayEdit), or a scene shown for real (DisplayLive).
 */
public enum ElementMode {
    Build, DisplayEdit, DisplayLive
}
