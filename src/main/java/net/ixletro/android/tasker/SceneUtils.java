/*
 * Tells whether a scene name belongs to one of the fixed built-in scenes, by exact, case-sensitive
 * comparison against a private table of names.
 */
package net.ixletro.android.tasker;

/** Facts about scene names: the built-in scenes the actions create by name. */
public final class SceneUtils {

    /** The names ActionSpecs.createNamedView makes scenes for. */
    private static final String[] BUILT_IN = { SceneFactory.getIconGridMenuName(), SceneFactory.getListMenuName(),
            "Lock", "Popup", "HTML Popup", "Popup Task Buttons", "Variable Query", "Enter Key" };

    private SceneUtils() {}

    /** A built-in scene: it can't be renamed, moved to another project or replaced by a user scene. */
    public static boolean isBuiltIn(String name) {
        // A linear scan; a null name is never built-in, because equals(null) is false for every
        // entry.
        for (String b : BUILT_IN)
            if (b.equals(name))
                return true;
        return false;
    }
}
