/*
 * Lists the scene element kinds in a fixed order, each holding the string resource id of its
 * display name.
 */
package net.ixletro.android.tasker;

/**
 * The kinds of scene element, each with the string id of its display name.
 */
public enum ElementType {
    BUTTON(R.string.scene_type_button),
    TEXT(R.string.scene_type_text),
    TEXTEDIT(R.string.scene_type_textedit),
    IMAGE(R.string.scene_type_image),
    MENU(R.string.scene_type_menu),
    WEB(R.string.scene_type_web),
    RECT(R.string.scene_type_rect),
    SLIDER(R.string.scene_type_slider),
    SPINNER(R.string.scene_type_spinner),
    PROPERTIES(R.string.scene_type_properties),
    KEYFILTER(R.string.scene_type_keyfilter);

    private final int nameId;

    ElementType(int nameId) {
        this.nameId = nameId;
    }

    /**
     * The name ids in declaration order.
     */
    public static int[] getNameIds() {
        // Index i of the result belongs to the constant with ordinal i, so reordering the
        // constants reorders this array too.
        ElementType[] all = values();
        int[] ids = new int[all.length];
        for (int i = 0; i < all.length; i++) ids[i] = all[i].nameId;
        return ids;
    }
}
