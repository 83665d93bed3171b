/*
 * Defines a tappable list scene element whose rows are drawn from a nested item-layout Scene that
 * travels with it. A new instance takes a name and a layout. A restored one reads the layout back
 * from the "layout" sub-bundle that serialize writes. createView makes a plain ListView. bindView
 * then reloads items when flagged, builds the adapter and gives it to the list, and attachListener
 * hooks item clicks that update the selection and fire ItemSelected to the owning scene. Both cast
 * getBoundView, so they expect the ListView from createView to be bound first.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A list of items the user taps, each laid out like its item layout (a small scene whose elements
 * are named e.g. "Index", "Label" and "Icon"). Slot 0 holds the name, 1 the selected index (unused
 * now), 2 comma-separated item labels, 3 the text format.
 */
public final class MenuElement extends SelectElement implements ElementHost {

    /**
     * Slot layout for the four string slots described in the class comment; getSpec hands it to
     * the superclass.
     */
    protected static final ElementSpec defaultSpec = new ElementSpec(4, 1, R.string.scene_slot_name, "sename:1", 0, 0,
            R.string.scene_slot_items, "", 0, 1, R.string.scene_slot_items, "var:1", 0, 6, R.string.scene_slot_format,
            "", 0);

    private static final int[] ids = { 372 };
    private static final ElementEvent[] events = { ElementEvent.ItemSelected };

    /**
     * Nested scene describing one row; serialize and the state constructor must agree on the
     * "layout" key that carries it.
     */
    private Scene itemLayout;

    public MenuElement(String name, Scene itemLayout) {
        super(ElementType.MENU);
        setString(0, name);
        this.itemLayout = itemLayout;
    }

    /**
     * The item layout is saved inside the state.
     */
    public MenuElement(ElementState state) {
        super(ElementType.MENU, state, getElementName(), getVersion());
        android.os.Bundle lb = state.toBundle().getBundle("layout");
        // A state without a "layout" bundle still yields an empty layout named "Item" instead of
        // null, so serialize never dereferences a null itemLayout.
        itemLayout = lb == null ? new Scene("Item") : new Scene(new ElementState(lb));
    }

    public static String getElementName() { return "MenuElement"; }
    public static int getVersion() { return 1; }

    public final Scene getItemLayout() { return itemLayout; }

    @Override
    public final View createView(Context context, int width) {
        return new ListView(context);
    }

    @Override
    public final void bindView(Context context, VarScope vars, int flags) {
        ListView lv = (ListView) getBoundView();
        // needsReload is inherited state; clearing it after loadItems makes later rebinds reuse
        // the loaded items until something sets it again.
        if (needsReload) {
            loadItems(context);
            needsReload = false;
        }
        // Flag bit value 2 selects the non-interactive path: DisplayEdit mode, no adapter input
        // mode and input disabled, so taps are ignored. Example: flags 3 has the bit set, flags 1
        // does not.
        boolean ro = (flags & 2) != 0;
        createAdapter(context, null, ro ? ElementMode.DisplayEdit : ElementMode.DisplayLive, getVariables());
        adapter.setInputMode(ro ? InputMode.None : InputMode.Single);
        setItemScale(getScale());
        lv.setAdapter(adapter);
        setInputDisabled(ro);
    }

    @Override
    public final void attachListener(final ElementEventHandler scene, ElementListener captureHost) {
        ListView lv = (ListView) getBoundView();
        if (lv == null) return;
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Taps are dropped while bindView has left input disabled; otherwise the selection
                // is applied before the scene receives ItemSelected.
                if (isInputDisabled()) return;
                applySelection(position);
                fireItemEvent(scene, ElementEvent.ItemSelected, position);
            }
        });
    }

    @Override
    public final TextFormat getItemFormat() { return getTextFormat(3); }

    @Override
    public final ElementEvent[] getEvents() { return events; }

    @Override
    public final int[] getIds() { return ids; }

    @Override
    public final View getView() { return getBoundView(); }

    @Override
    public final InputMode getInputMode() { return InputMode.Single; }

    @Override
    public final int getFirstInputId() { return 1; }

    @Override
    public final int getSecondInputId() { return 2; }

    @Override
    public final int getThirdInputId() { return 3; }

    /**
     * Built by passing serialize(0) through the state constructor, so the copy's item layout is a
     * new Scene restored from the saved bundle rather than the same object.
     */
    @Override
    public final Element copy(boolean withState) { return new MenuElement(serialize(0)); }

    @Override
    protected final ElementSpec getSpec() { return defaultSpec; }

    @Override
    public final ElementState serialize(int mode) {
        ElementState ss = new ElementState(getElementName(), getVersion());
        saveState(ss, mode);
        // Written after saveState, under the key the state constructor reads back.
        ss.toBundle().putBundle("layout", itemLayout.serialize(mode).toBundle());
        return ss;
    }
}
