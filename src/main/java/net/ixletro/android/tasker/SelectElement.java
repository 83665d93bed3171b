/*
 * Keeps the items (children) and a separate selection of 1-based positions, which the constructor
 * restores from the saved state and saveState writes back. loadItems rebuilds the items from the
 * item slot's text after resolving variables. Both loadItems and setItems then trim any selections
 * that fall past the new end. setSelectionPosition and applySelection turn a 0-based list position
 * into the stored 1-based form, and getLabel and fireItemEvent turn it back.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An item-list element the user picks from. The selection is kept as 1-based item positions. The
 * slot numbered getSecondInputId() may hold comma-separated item labels (variables allowed); when
 * it is not empty the items are loaded from it.
 */
public abstract class SelectElement extends BaseElement {

    /**
     * Bundle key of the int array of selected positions, shared by the constructor and saveState.
     */
    private static final String KEY_SELECTION = "sel";

    /**
     * Set while the items must be loaded again before the view is filled.
     */
    protected boolean needsReload = true;

    /**
     * Positions in the order they were added, where 1 is the first child. Never null, but may be
     * empty.
     */
    private final List<Integer> selection = new ArrayList<Integer>();

    protected SelectElement(ElementType type) {
        super(type);
    }

    protected SelectElement(ElementType type, ElementState ss, String desiredElementClass, int desiredVersion) {
        super(type, ss, desiredElementClass, desiredVersion);
        // A state saved without the key gives null here, and the selection stays empty.
        int[] sel = ss.toBundle().getIntArray(KEY_SELECTION);
        if (sel != null) for (int p : sel) selection.add(p);
    }

    /**
     * Loads the items from the item slot, when it has text, and drops selections that fall
     * beyond the items.
     */
    public void loadItems(Context context) {
        // An empty slot keeps the current children, so items set through setItems survive a reload
        // and only the selection is trimmed.
        String source = getString(getSecondInputId());
        if (!TextUtils.isEmpty(source)) {
            String text = Element.resolveVars(context, source, getVariables());
            List items = new ArrayList();
            // Text that is empty after resolving, or that is only a comma with spaces, gives no
            // items, so the list is emptied. Otherwise "a, b ,c" gives the labels a, b and c.
            // Spaces around the whole text are kept, so " a" stays " a".
            if (!TextUtils.isEmpty(text) && !text.matches("^\\s*,\\s*$")) {
                for (String label : text.split("\\s*,\\s*")) items.add(new ElementItem(label, null, null));
            }
            children.clear();
            children.addAll(items);
        }
        // Runs in both cases. With 3 items, selected positions 2 and 5 become just 2.
        dropSelectionBeyond(children.size());
    }

    @Override
    public void setItems(List items) {
        super.setItems(items);
        dropSelectionBeyond(children.size());
    }

    private void dropSelectionBeyond(int count) {
        for (Iterator<Integer> it = selection.iterator(); it.hasNext(); ) {
            if (it.next() > count) it.remove();
        }
    }

    /**
     * Selects the item at the 0-based position, replacing the selection.
     */
    public final void setSelectionPosition(int pos0) {
        selection.clear();
        // An out-of-range position leaves the selection empty. Position 0 is stored as 1.
        if (pos0 >= 0 && pos0 < children.size()) selection.add(pos0 + 1);
    }

    /**
     * Selects the item at the 0-based position; false when that position is not an item or was
     * already the selection.
     */
    public boolean applySelection(int pos0) {
        if (pos0 < 0 || pos0 >= children.size()) return false;
        // Only a single selection equal to this item counts as unchanged. If several items are
        // selected, picking one of them still replaces the selection and returns true.
        if (selection.size() == 1 && selection.get(0) == pos0 + 1) return false;
        setSelectionPosition(pos0);
        return true;
    }

    /**
     * The selected positions, 1-based.
     */
    public final List<Integer> getSelectionList() { return selection; }

    public final int getSelectedCount() { return selection.size(); }

    public final void setItemScale(double scale) {
        if (adapter != null) {
            adapter.setFormat(getItemFormat());
            adapter.setScale(scale);
        }
    }

    /**
     * Fires the event with the 1-based index and the label of the item at the 0-based position.
     */
    public final void fireItemEvent(ElementEventHandler scene, ElementEvent event, int pos0) {
        // Position 0 gives %tap_index 1, matching the 1-based selection.
        fireEvent(scene, event, new TaskVariable("%tap_index", pos0 + 1),
                new TaskVariable("%tap_label", getItem(pos0).getLabel()));
    }

    /**
     * The labels of the selected items, comma-separated.
     */
    @Override
    public String getLabel(Context context) {
        StringBuilder sb = new StringBuilder();
        for (Integer p : selection) {
            // Positions past the end are skipped rather than read, so the selection [2, 5] over
            // the items a, b, c gives "b".
            if (p > children.size()) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(getItem(p - 1).getLabel());
        }
        return sb.toString();
    }

    @Override
    public ElementItem createItem() {
        return new ElementItem("", null, null);
    }

    public TextFormat getItemFormat() { return new TextFormat(); }

    public void refresh() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    public abstract int getFirstInputId();

    public abstract int getSecondInputId();

    public abstract int getThirdInputId();

    /**
     * Also writes the items and the selection.
     */
    @Override
    public void saveState(ElementState ss, int mode) {
        // The base state is written first, then the children, and the selection last, as an int
        // array in list order.
        super.saveState(ss, mode);
        saveChildren(children, ss, mode);
        int[] sel = new int[selection.size()];
        for (int i = 0; i < sel.length; i++) sel[i] = selection.get(i);
        ss.toBundle().putIntArray(KEY_SELECTION, sel);
    }
}
