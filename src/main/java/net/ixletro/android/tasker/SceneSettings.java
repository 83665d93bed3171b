/*
 * Holds one mutable title, set when the settings object is constructed.
 */
package net.ixletro.android.tasker;

/**
 * The settings shown for a built-in scene when an action configures it.
 */
public class SceneSettings {

    public String title;

    public SceneSettings(String title) {
        this.title = title;
    }
}
