/*
 * Scene element that shows a WebView and keeps its settings in three numbered slots of the Element
 * base. createView makes the view, which is reached later through getBoundView. load pushes the
 * HTML into the view, and it runs from setContent, setActive(true) and bindView, but only while
 * the element is active. Content set while inactive therefore waits until activation or the next
 * bind. copy builds a new element from serialize(0).
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;

/**
 * A web view. Slot 0 holds the name, 1 the WebMode ordinal, 2 the content: HTML text in Direct
 * mode. Content is loaded only while the element is active.
 */
public final class WebElement extends Element implements ElementHost {

    /**
     * Slot spec in slot order: name, mode, content, matching the indexes used by setString and
     * setInt below.
     */
    protected static final ElementSpec defaultSpec = new ElementSpec(4, 1, R.string.scene_slot_name, "sename:1", 0, 0,
            R.string.scene_slot_mode, "", 0, 1, R.string.scene_slot_content, "", 0);

    /**
     * Both arrays are empty: the element exposes no sub ids and no events, and attachListener
     * hooks nothing.
     */
    private static final int[] ids = {};
    private static final ElementEvent[] events = {};

    private static final int[] controlIds = { R.string.scene_web_back, R.string.scene_web_forward,
            R.string.scene_web_reload, R.string.scene_web_stop, R.string.scene_web_load };

    /**
     * Starts false, so a new element loads nothing until setActive(true).
     */
    private boolean active;

    public WebElement(String name) {
        super(ElementType.WEB);
        setString(0, name);
    }

    public WebElement(ElementState state) {
        // Restoring constructor, given the same name and version that serialize writes.
        super(ElementType.WEB, state, getElementName(), getVersion());
    }

    public static String getElementName() { return "WebElement"; }
    public static int getVersion() { return 1; }

    /**
     * What an action can make the web view do, in the order of its option.
     */
    public static String[] getControlNames(Resources res) {
        return ResourceStrings.getStrings(res, controlIds);
    }

    public final void setMode(WebMode mode) { setInt(1, mode.ordinal()); }

    public final void setContent(String content) {
        setString(2, content);
        if (active) load();
    }

    public final String getContent() { return getString(2); }

    public final void setActive(boolean active) {
        this.active = active;
        if (active) load();
    }

    private void load() {
        WebView wv = (WebView) getBoundView();
        // HTML is loaded with no base or history URL. With no bound view, nothing is loaded.
        if (wv != null) wv.loadDataWithBaseURL(null, getContent(), "text/html", "utf-8", null);
    }

    @Override
    public final View createView(Context context, int width) { return new WebView(context); }

    @Override
    public final String getLabel(Context context) { return getContent(); }

    @Override
    public final void bindView(Context context, VarScope vars, int flags) {
        // Only the bit with value 2 of flags is read here, and it disables input.
        setInputDisabled((flags & 2) != 0);
        if (active) load();
    }

    @Override
    public final void attachListener(ElementEventHandler scene, ElementListener captureHost) {}

    @Override
    public final ElementEvent[] getEvents() { return events; }

    @Override
    public final int[] getIds() { return ids; }

    @Override
    public final View getView() { return getBoundView(); }

    @Override
    public final Element copy(boolean withState) { return new WebElement(serialize(0)); }

    @Override
    protected final ElementSpec getSpec() { return defaultSpec; }

    @Override
    public final ElementState serialize(int mode) {
        // Tagged with the same name and version the restoring constructor passes, and filled by
        // saveState for the given mode.
        ElementState ss = new ElementState(getElementName(), getVersion());
        saveState(ss, mode);
        return ss;
    }
}
