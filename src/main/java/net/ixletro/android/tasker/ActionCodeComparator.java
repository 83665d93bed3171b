/*
 * Orders Integer action codes by their ActionSpecs names, ignoring case, with unnamed codes equal
 * to each other and before all named ones.
 */
package net.ixletro.android.tasker;

import java.util.Comparator;

/**
 * Sorts action codes by action name, ignoring case. Needs the names loaded; a code without a name sorts first.
 */
public final class ActionCodeComparator implements Comparator<Integer> {
    public int compare(Integer a, Integer b) {
        String na = ActionSpecs.getActionName(a.intValue());
        String nb = ActionSpecs.getActionName(b.intValue());
        if (na == null)
            return nb == null ? 0 : -1;
        if (nb == null)
            return 1;
        return na.compareToIgnoreCase(nb);
    }
}
