/*
 * A scene element that shows text. The text and its format live in Element's numbered slots,
 * createView makes a plain TextView, and bindView fills it, resolving variables and applying the
 * format when one is set. setText updates the slot and any bound view together. attachListener
 * hooks the bound view's clicks, and copy and serialize round-trip the element through
 * ElementState.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * A piece of text. Slot 0 holds the name, 1 the text (variables allowed) and 2 the text format.
 */
public class TextElement extends Element implements ElementHost {

    /**
     * Lists slots 0 to 2 with their label strings; TextEditElement repeats this list and adds slot
     * 3.
     */
    protected static final ElementSpec defaultSpec = new ElementSpec(4, 1, R.string.scene_slot_name, "sename:1", 0, 1,
            R.string.scene_slot_text, "", 0, 6, R.string.scene_slot_format, "", 0);

    /**
     * Parallel arrays of equal length, returned by getIds and getEvents.
     */
    private static final int[] ids = { 74, 86 };
    private static final ElementEvent[] events = { ElementEvent.Click, ElementEvent.LongClick };

    /**
     * The array position is the option value: 0 replace, 1 append, 2 prepend.
     */
    private static final int[] textModeIds = { R.string.scene_text_replace, R.string.scene_text_append,
            R.string.scene_text_prepend };

    public TextElement(String name) {
        this(ElementType.TEXT, name);
    }

    protected TextElement(ElementType type, String name) {
        super(type);
        // The name is in slot 0 from the moment the element exists.
        setString(0, name);
    }

    public TextElement(ElementState state) {
        this(ElementType.TEXT, state, getElementName(), getVersion());
    }

    protected TextElement(ElementType type, ElementState state, String elementClass, int version) {
        super(type, state, elementClass, version);
    }

    public static String getElementName() { return "TextElement"; }
    public static int getVersion() { return 1; }

    /**
     * The ways an action can change an element's text, in the order of its option.
     */
    public static String[] getTextModeNames(Resources res) {
        return ResourceStrings.getStrings(res, textModeIds);
    }

    public final String getText() { return getString(1); }

    /**
     * Sets the text, and shows it at once when the element is on screen.
     */
    public final void setText(String text) {
        setString(1, text);
        // The bound view shows the text as given, without the variable replacement bindView does,
        // until the next bind.
        if (getBoundView() != null) ((TextView) getBoundView()).setText(text);
    }

    @Override
    public View createView(Context context, int width) {
        return new TextView(context);
    }

    @Override
    public String getLabel(Context context) { return getText(); }

    @Override
    public void bindView(Context context, VarScope vars, int flags) {
        TextView tv = (TextView) getBoundView();
        // There is nothing to fill while the element has no view.
        if (tv == null) return;
        // Variables are replaced at each bind, and the stored text keeps the variable names.
        tv.setText(Element.resolveVars(context, getText(), getVariables()));
        TextFormat f = getTextFormat(2);
        // An undefined format leaves the view's default size and colour. A defined size is scaled,
        // so size 14 at scale 1.5 gives 21 sp.
        if (f.isDefined()) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) (f.getTextSize() * getScale()));
            tv.setTextColor(f.getTextColor());
        }
        // Flag bit 2 marks input as disabled.
        setInputDisabled((flags & 2) != 0);
    }

    @Override
    public void attachListener(ElementEventHandler scene, ElementListener captureHost) {
        View v = getBoundView();
        // Listeners attach only to an existing view, so this has an effect only after the view is
        // created.
        if (v != null) bindClickListener(v, captureHost, scene, false);
    }

    @Override
    public ElementEvent[] getEvents() { return events; }

    @Override
    public int[] getIds() { return ids; }

    @Override
    public final View getView() { return getBoundView(); }

    /**
     * withState is not read; the copy is always rebuilt from serialize(0).
     */
    @Override
    public Element copy(boolean withState) { return new TextElement(serialize(0)); }

    @Override
    protected ElementSpec getSpec() { return defaultSpec; }

    @Override
    public ElementState serialize(int mode) {
        ElementState ss = new ElementState(getElementName(), getVersion());
        saveState(ss, mode);
        return ss;
    }
}
