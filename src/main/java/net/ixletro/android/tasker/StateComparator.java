/*
 * Compares the names StateTable gives for the two codes; two codes without names count as equal.
 */
package net.ixletro.android.tasker;

import java.util.Comparator;

/**
 * Sorts state codes by state name, ignoring case. Needs the names loaded; a code without a name sorts first.
 */
public final class StateComparator implements Comparator<Integer> {
    public int compare(Integer a, Integer b) {
        String na = StateTable.getNameFor(a.intValue());
        String nb = StateTable.getNameFor(b.intValue());
        if (na == null)
            return nb == null ? 0 : -1;
        if (nb == null)
            return 1;
        // Names that differ only in case compare as equal.
        return na.compareToIgnoreCase(nb);
    }
}
