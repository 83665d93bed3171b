/*
 * Keeps an element's items in a list and moves them to and from the element's saved state Bundle.
 * The state constructor reads an item count and one sub-Bundle per item, and saveChildren writes
 * the same layout. createAdapter wraps the list for display; setItems swaps in a copy and drops
 * the adapter, so a new one must be built before the new items show.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * An element that holds a list of items (ElementItem), shown through an ElementAdapter.
 */
public abstract class BaseElement extends Element {

    /**
     * Saved layout: "items" holds the count n, and "item0" to "item(n-1)" each hold a Bundle with
     * a label, an optional icon string and an optional action Bundle.
     */
    private static final String KEY_ITEM_COUNT = "items";
    private static final String KEY_ITEM = "item";

    protected List children = new ArrayList();
    protected ElementAdapter adapter;

    protected BaseElement(ElementType type) {
        super(type);
    }

    protected BaseElement(ElementType type, ElementState ss, String desiredElementClass, int desiredVersion) {
        super(type, ss, desiredElementClass, desiredVersion);
        Bundle b = ss.toBundle();
        int n = b.getInt(KEY_ITEM_COUNT);
        for (int i = 0; i < n; i++) {
            // The count comes from getInt, which gives 0 when the key is absent, so a state
            // without items reads none.
            Bundle ib = b.getBundle(KEY_ITEM + i);
            String icon = ib.getString("icon");
            Bundle ab = ib.getBundle("action");
            children.add(new ElementItem(ib.getString("label"), icon == null ? null : new ImageRef(icon),
                    ab == null ? null : new Action(new ElementState(ab))));
        }
    }

    public final int getItemCount() { return children.size(); }

    public final ElementItem getItem(int position) { return (ElementItem) children.get(position); }

    public final List getItems() { return children; }

    /**
     * Replaces the items; a shown list is redrawn.
     */
    public void setItems(List items) {
        // The list is copied, so later changes to the caller's list don't reach this element, and
        // the adapter built over the old list is dropped.
        children = new ArrayList(items);
        adapter = null;
    }

    public abstract ElementItem createItem();

    /**
     * Builds the adapter over the items and keeps it.
     */
    public ElementAdapter createAdapter(Context context, DragHelper dragHelper, ElementMode m, Bundle parentVars) {
        // The adapter is kept in the field that setItems clears.
        adapter = new ElementAdapter(context, dragHelper, m, children, null, parentVars);
        return adapter;
    }

    /**
     * Writes each item's label, icon and action.
     */
    public final void saveChildren(List items, ElementState ss, int mode) {
        Bundle b = ss.toBundle();
        b.putInt(KEY_ITEM_COUNT, items.size());
        for (int i = 0; i < items.size(); i++) {
            ElementItem item = (ElementItem) items.get(i);
            Bundle ib = new Bundle();
            ib.putString("label", item.getLabel());
            if (item.getIcon() != null) ib.putString("icon", item.getIcon().toString());
            // Each action is serialised with the same mode the caller passes, so the saved items
            // follow the caller's format.
            if (item.hasAction()) ib.putBundle("action", item.getAction().serialize(mode).toBundle());
            b.putBundle(KEY_ITEM + i, ib);
        }
    }
}
