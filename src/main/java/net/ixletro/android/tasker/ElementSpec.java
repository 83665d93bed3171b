/*
 * Unpacks a flat argument list into per-slot arrays of kind, label id, constraint and flags, read
 * back by slot index.
 */
package net.ixletro.android.tasker;

/**
 * Describes an element's numbered slots. The first argument is the group width (4); then come
 * the groups, one per slot: kind (0 int or option, 1 string, 4 icon, 6 text format), label
 * string id, constraint (e.g. "sename:1", "col:1:?", "0:100") and flags.
 */
public class ElementSpec {

    public static final int KIND_INT = 0;
    public static final int KIND_STRING = 1;
    public static final int KIND_ICON = 4;
    public static final int KIND_FORMAT = 6;

    /** Flag bit: the slot is not offered in the element's options. */
    public static final int FLAG_HIDDEN = 1;

    private final int[] kinds;
    private final int[] labelIds;
    private final String[] constraints;
    private final int[] flags;

    public ElementSpec(int groupWidth, Object... groups) {
        // Integer division: with width 4, eight arguments give two slots, and a ninth, incomplete
        // group is dropped.
        int n = groups.length / groupWidth;
        kinds = new int[n];
        labelIds = new int[n];
        constraints = new String[n];
        flags = new int[n];
        for (int i = 0; i < n; i++) {
            // Each group must be Integer, Integer, String, Integer in that order; another type
            // throws ClassCastException, and a null Integer throws NullPointerException on
            // unboxing.
            kinds[i] = (Integer) groups[i * groupWidth];
            labelIds[i] = (Integer) groups[i * groupWidth + 1];
            constraints[i] = (String) groups[i * groupWidth + 2];
            flags[i] = (Integer) groups[i * groupWidth + 3];
        }
    }

    /**
     * Slot indexes run from 0 to this count minus one; other indexes make the getters throw
     * ArrayIndexOutOfBoundsException.
     */
    public final int getSlotCount() { return kinds.length; }

    public final int getKind(int slot) { return kinds[slot]; }

    public final int getLabelId(int slot) { return labelIds[slot]; }

    public final String getConstraint(int slot) { return constraints[slot]; }

    public final int getFlags(int slot) { return flags[slot]; }
}
