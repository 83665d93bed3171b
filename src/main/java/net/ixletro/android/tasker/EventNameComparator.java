/*
 * Compares two event codes by their labels from EventSpecs. Example: labels "battery" and "Alarm"
 * put Alarm first; a code without a label sorts before both, and two unlabelled codes compare
 * equal.
 */
package net.ixletro.android.tasker;

import java.util.Comparator;

/**
 * Sorts event codes by event label, ignoring case. Needs the names loaded; a code without a name sorts first.
 */
public final class EventNameComparator implements Comparator<Integer> {
    public int compare(Integer a, Integer b) {
        String na = EventSpecs.getEventLabel(a.intValue());
        String nb = EventSpecs.getEventLabel(b.intValue());
        if (na == null)
            return nb == null ? 0 : -1;
        if (nb == null)
            return 1;
        return na.compareToIgnoreCase(nb);
    }
}
