/*
 * Extends TextElement with an editable field. createView makes an EditText, and bindView applies
 * the stored input kind and the enabled state. While the view is bound, getLabel reads back what
 * the user typed. selectAll acts on the bound view at once, or sets a flag that the next bindView
 * consumes, so a selection asked for before display is not lost.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Text the user can edit. Slots as TextElement, then 3 the TextInputKind ordinal.
 */
public final class TextEditElement extends TextElement {

    /**
     * Repeats TextElement's three slots and adds slot 3 for the input kind.
     */
    protected static final ElementSpec defaultSpec = new ElementSpec(4, 1, R.string.scene_slot_name, "sename:1", 0, 1,
            R.string.scene_slot_text, "", 0, 6, R.string.scene_slot_format, "", 0, 0, R.string.scene_slot_input_kind,
            "", 0);

    /**
     * Set by selectAll when no view is bound, and cleared once bindView applies it.
     */
    private boolean selectAllOnBind;

    public TextEditElement(String name) {
        super(ElementType.TEXTEDIT, name);
    }

    public TextEditElement(ElementState state) {
        super(ElementType.TEXTEDIT, state, getElementName(), getVersion());
    }

    public static String getElementName() { return "TextEditElement"; }
    public static int getVersion() { return 1; }

    public final void setInputKind(TextInputKind kind) {
        setInt(3, kind.ordinal());
        // A bound view gets the new input type at once; otherwise bindView applies it at the next
        // bind.
        if (getBoundView() != null) ((TextView) getBoundView()).setInputType(ActionSpecs.getInputType(kind));
    }

    /**
     * The stored int must be a valid ordinal, since one out of range makes the array index throw.
     */
    public final TextInputKind getInputKind() { return TextInputKind.values()[getInt(3)]; }

    /**
     * Selects the whole text, now if on screen or else when it is shown.
     */
    public final void selectAll() {
        if (getBoundView() != null) ((EditText) getBoundView()).selectAll();
        else selectAllOnBind = true;
    }

    @Override
    public View createView(Context context, int width) {
        return new EditText(context);
    }

    @Override
    public void bindView(Context context, VarScope vars, int flags) {
        // The superclass fills the text and format first. Its early return for a missing view is
        // repeated here because getBoundView can still be null.
        super.bindView(context, vars, flags);
        EditText et = (EditText) getBoundView();
        if (et == null) return;
        et.setInputType(ActionSpecs.getInputType(getInputKind()));
        // Flag bit 2 disables editing, the same bit TextElement reads to disable input.
        et.setEnabled((flags & 2) == 0);
        if (selectAllOnBind) {
            et.selectAll();
            selectAllOnBind = false;
        }
    }

    /** The text the field shows (typed into it) while on screen, else the text. */
    @Override
    public String getLabel(Context context) {
        // Typed text is not written back to slot 1 here, so once the view is unbound the label is
        // the stored text again.
        return getBoundView() != null ? ((TextView) getBoundView()).getText().toString() : super.getLabel(context);
    }

    @Override
    public InputMode getInputMode() { return InputMode.Single; }

    /**
     * withState is not read; the copy is always rebuilt from serialize(0).
     */
    @Override
    public Element copy(boolean withState) { return new TextEditElement(serialize(0)); }

    @Override
    protected ElementSpec getSpec() { return defaultSpec; }

    @Override
    public ElementState serialize(int mode) {
        // Tags the state with this class's name and version, the same pair the state constructor
        // passes to the superclass.
        ElementState ss = new ElementState(getElementName(), getVersion());
        saveState(ss, mode);
        return ss;
    }
}
