/*
 * Holds one list entry's label, icon and action; the accessors hide nulls where other code needs a
 * value.
 */
package net.ixletro.android.tasker;

/**
 * One item of an element's list (a menu entry, a spinner choice): a label, an optional icon and an
 * optional action run when it is picked.
 */
public class ElementItem {

    private String label;
    private ImageRef icon;
    private Action action;

    public ElementItem(String label, ImageRef icon, Action action) {
        this.label = label;
        this.icon = icon;
        this.action = action;
    }

    /**
     * A null label reads as the empty string, so callers never get null.
     */
    public final String getLabel() { return label == null ? "" : label; }

    public final ImageRef getIcon() { return icon; }

    /**
     * False both when there is no icon and when the icon reference reports itself empty.
     */
    public final boolean hasIcon() { return icon != null && !icon.isEmpty(); }

    public final boolean hasAction() { return action != null; }

    public final Action getAction() { return action; }
}
