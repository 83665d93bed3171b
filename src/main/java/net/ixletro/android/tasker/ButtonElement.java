/*
 * Describes a scene button on top of TextElement. Its spec adds slots for the background colour,
 * icon alignment, hidden-text flag and icon, and bindView applies them to an Android Button after
 * the text element's own binding. setImage and hideText also update the bound Button at once when
 * one exists. Saved state uses the name ButtonElement, version 1.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

/**
 * A button with text and an icon. Slots as TextElement, then 3 the background colour, 4 the
 * IconAlignment ordinal, 5 1 when the text is hidden, 6 the icon.
 */
public final class ButtonElement extends TextElement {

    /**
     * After the leading 4 come seven runs of four values, one per slot in order 0 to 6, each with
     * the slot's label string id in the second place.
     */
    protected static final ElementSpec defaultSpec = new ElementSpec(4, 1, R.string.scene_slot_name, "sename:1", 0, 1,
            R.string.scene_slot_text, "", 0, 6, R.string.scene_slot_format, "", 0, 1, R.string.scene_slot_background,
            "col:1:?", 0, 0, R.string.scene_slot_icon_align, "", 0, 0, R.string.scene_slot_hide_text, "", 0, 4,
            R.string.scene_slot_icon, "", 0);

    public ButtonElement(String name) {
        super(ElementType.BUTTON, name);
    }

    public ButtonElement(ElementState state) {
        super(ElementType.BUTTON, state, getElementName(), getVersion());
    }

    public static String getElementName() { return "ButtonElement"; }
    public static int getVersion() { return 1; }

    /**
     * Puts the image in the slot (6 is the icon) and shows it when on screen.
     */
    public final void setImage(int slot, ImageRef image) {
        setObject(slot, image);
        // Without a bound view only the slot changes, and bindView shows the icon later.
        if (getBoundView() != null) showIcon(getBoundView().getContext());
    }

    public final void hideText() {
        // The flag is stored so that later binds keep the text hidden, and any text on screen is
        // cleared at once.
        setInt(5, 1);
        if (getBoundView() != null) ((Button) getBoundView()).setText("");
    }

    public final boolean isTextHidden() { return getInt(5) != 0; }

    public final void setIconAlignment(IconAlignment alignment) {
        // This only stores the alignment, which shows at the next bindView or icon change.
        setInt(4, alignment.ordinal());
    }

    @Override
    public View createView(Context context, int width) {
        return new Button(context);
    }

    @Override
    public void bindView(Context context, VarScope vars, int flags) {
        // super binds the text first, and the hidden-text check after it overrides that text.
        super.bindView(context, vars, flags);
        Button b = (Button) getBoundView();
        if (b == null) return;
        if (isTextHidden()) b.setText("");
        // Slot 3 may hold variables, which are resolved against the element's variables before the
        // colour is converted; an empty slot leaves the button's background as it is.
        if (!TextUtils.isEmpty(getString(3))) {
            b.setBackground(new ColorDrawable(ColorUtils.toColorInt(Element.resolveVars(context, getString(3), getVariables()))));
        }
        showIcon(context);
    }

    /**
     * The icon goes left of the text (IconAlignment.Left), or above it when the text is hidden.
     */
    private void showIcon(Context context) {
        Button b = (Button) getBoundView();
        Drawable d = getProperty(6).getDrawable(context);
        // The icon also goes on top for every alignment other than Left, not only when the text is
        // hidden.
        if (isTextHidden() || IconAlignment.values()[getInt(4)] != IconAlignment.Left) {
            b.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
        } else {
            b.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        }
    }

    /**
     * The copy goes through serialize(0) and the state constructor, so it holds only what
     * saveState writes; withState is not read.
     */
    @Override
    public Element copy(boolean withState) { return new ButtonElement(serialize(0)); }

    @Override
    protected ElementSpec getSpec() { return defaultSpec; }

    @Override
    public ElementState serialize(int mode) {
        ElementState ss = new ElementState(getElementName(), getVersion());
        saveState(ss, mode);
        return ss;
    }
}
