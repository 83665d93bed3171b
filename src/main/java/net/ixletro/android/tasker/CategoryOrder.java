/*
 * Sorts codes by their resolved titles, then takes the two special codes out and appends them. The
 * result is alphabetical order with third-party last but one and removed last.
 */
package net.ixletro.android.tasker;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Puts a table's category codes in the order the user sees: alphabetical by localised title,
 * with the third-party category and then the removed category at the end.
 */
public final class CategoryOrder {
    private CategoryOrder() {
    }

    /**
     * Sorts codes in place. titleIds maps each category code to its title string id. The two
     * special categories are moved to the end only when present in codes.
     */
    public static void orderCategories(Context context, int thirdPartyCategory, int removedCategory, List codes,
            Map titleIds) {
        // Titles are resolved once per code before sorting, so the comparator does map lookups
        // only.
        final Map titles = new java.util.HashMap();
        for (Object code : codes) {
            Object id = titleIds.get(code);
            // A code without a title id gets an empty title and so sorts first.
            titles.put(code, id == null ? "" : ResourceStrings.getString(context, ((Integer) id).intValue(), new Object[0]));
        }
        Collections.sort(codes, new Comparator() {
            public int compare(Object a, Object b) {
                // Collections.sort is stable, so codes with equal titles, ignoring case, keep
                // their given order.
                return ((String) titles.get(a)).compareToIgnoreCase((String) titles.get(b));
            }
        });
        List last = new ArrayList();
        for (int special : new int[]{thirdPartyCategory, removedCategory}) {
            // remove(Object) with a boxed Integer removes by value, not by index. Codes must hold
            // Integers for a match. An absent special code is simply not appended.
            if (codes.remove(Integer.valueOf(special)))
                last.add(Integer.valueOf(special));
        }
        codes.addAll(last);
    }
}
