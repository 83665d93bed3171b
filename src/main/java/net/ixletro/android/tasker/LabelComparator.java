/*
 * Orders ResolveInfo entries alphabetically by label, ignoring case. Both labels are loaded
 * through the given PackageManager on every comparison.
 */
package net.ixletro.android.tasker;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.Comparator;

/**
 * Sorts resolved activities by their label, ignoring case.
 */
public final class LabelComparator implements Comparator<ResolveInfo> {
    private final PackageManager pm;

    public LabelComparator(PackageManager pm) {
        this.pm = pm;
    }

    public int compare(ResolveInfo a, ResolveInfo b) {
        return a.loadLabel(pm).toString().compareToIgnoreCase(b.loadLabel(pm).toString());
    }
}
