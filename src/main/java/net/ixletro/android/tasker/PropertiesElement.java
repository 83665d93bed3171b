/*
 * Holds a scene's window-level settings as an element that is never drawn: display mode,
 * orientation, background colour, theme, title, subtitle, icon and a comma-separated value list.
 * These live in numbered properties: int 0 mode, int 1 orientation, string 2 colour, int 3 theme,
 * strings 4 and 5 title and subtitle, property 6 icon, string 7 values. Enum-valued settings are
 * stored as ordinals and read back through values()[...], and the static tables map those ordinals
 * to theme styles, orientation codes and option labels. Tables and enums must therefore keep the
 * same length and order. Key presses, icon clicks and item selections become events with task
 * variables, sent to the handler given by attachListener.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import java.util.Set;

public class PropertiesElement extends BaseElement implements ElementHost {

    protected static final ElementSpec defaultSpec = new ElementSpec(4, 0, 948, "", 0, 0, 1104, "", 0, 1, 251, "col:1", 0, 0, 178, "", 0, 1, 580,
            "w:1:?", 0, 1, 1449, "w:1:?", 0, 4, 385, "", 0, 1, 903, "w:1:?", 0);

    /**
     * Indexed by ElementTheme ordinal through themeResId. A new theme needs an entry at the same
     * position here, or the lookup throws ArrayIndexOutOfBoundsException.
     */
    private final static int[] themeIds = {
        android.R.style.Theme_DeviceDefault,
        R.style.Theme_Scene_DarkAB,
        R.style.Theme_Scene_LightAB
    }; 


    /**
     * Labels for option 3, in ElementTheme order, because the stored theme value is that ordinal.
     */
    private static final int[] themeLabelIds = {1862, 890, 156};
    /**
     * Labels for option 0, in DisplayMode order, matching the ordinal stored in int 0.
     */
    private static final int[] modeLabelIds = {870, 612, 1350};
    /**
     * One code per ScreenOrientation constant, by ordinal: Unspecified (0) maps to -1, Landscape
     * (1) to 0, and so on up to FullSensor (11) to 10.
     */
    private static final int[] orientationCodes = {-1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    /**
     * Labels for option 1, parallel to orientationCodes and the ScreenOrientation order.
     */
    private static final int[] orientationLabelIds = {1862, 1232, 1678, 479, 1838, 1641, 1205, 536, 1522, 656, 1246, 1723};

    private static final ScreenOrientation defaultOrientation = ScreenOrientation.Unspecified;

    /**
     * Returned by getEvents. matchesKey, onIconClick and fireItemSelected raise these three.
     */
    private static final ElementEvent[] eventTypes = {ElementEvent.Key, ElementEvent.IconClick, ElementEvent.ItemSelected};

    /**
     * Set by attachListener and passed to every fireEvent call here. It is null until then.
     */
    private ElementEventHandler eventHandler;
    private static final int[] ids = {214, 1782, 1512};

    /**
     * Stores the defaults by ordinal: orientation Unspecified (0), display mode Dialog (1), theme
     * Default (0). The name becomes the title in string 4, and the colour starts as a hex string
     * that getColor parses later.
     */
    public PropertiesElement(String name) {
        super(ElementType.PROPERTIES);

        // load default properties
        setInt(1, getDefaultOrientation().ordinal());  
        setString(2, "#33FFFFFF");
        setString(4, name);
        setInt(0, getDefaultDisplayMode().ordinal());
        setInt(3, getDefaultTheme().ordinal());
    }

    /**
     * Restores from saved state, passing the same element name and version that serialize stamps
     * on the state it writes.
     */
    public PropertiesElement(ElementState ss) {
        super(ElementType.PROPERTIES, ss, getElementName(), getVersion());
    }
    
    public static int themeResId(ElementTheme t) {
    	return themeIds[t.ordinal()];
    }

    public static int orientationCode(ScreenOrientation o) {
        return orientationCodes[o.ordinal()];
    }

    /**
     * A null mode falls back to the default, Dialog. All three current constants have a case, so
     * the final null is reached only by a constant added without one.
     */
    public static WindowType toWindowType(DisplayMode dm) {

        if (dm == null) dm = getDefaultDisplayMode();

        switch (dm) {
            case Activity:
                return WindowType.ActivityFullWindow;
            case Dialog:
                return WindowType.Dialog;
            case Overlay:
                return WindowType.Overlay;
        }
        return null;
    }

    public static ScreenOrientation getDefaultOrientation() { return defaultOrientation; }

    public static final String getTypeName() {
        return "Properties";
    }

    /**
     * True when id is one of 3 to 7. AppUtil.indexOf yields -1 for an absent id.
     */
    public static boolean isStandardId(int id) {
        return AppUtil.indexOf(id, getStandardIds()) != -1;
    }
    public static String getElementName() { return "PropertiesElement"; }
    public static int getVersion() { return 1; }
    @Override public final String getDisplayTypeName() { return getTypeName(); }
    @Override protected final ElementSpec getSpec() { return defaultSpec; }

    public static DisplayMode getDefaultDisplayMode() { return DisplayMode.Dialog; }

    /**
     * Builds a new array on each call, so a caller that changes it cannot affect later lookups.
     */
    public static int[] getStandardIds() {
        return new int[] {3, 4, 5, 6, 7};
    }

    public static ElementTheme getDefaultTheme() { return ElementTheme.Default; }



    // Element methods

    public final Action getItemAt(int position) {
        // Returns null when position is out of range, including negative, or when the item there
        // has no action.
        if (position < getItemCount() && position >= 0) {
            ElementItem item = getItem(position);
            if (item.hasAction()) return item.getAction();
        }
        return null;
    }

    /**
     * All four checks always run, so several callbacks can fire for one filter. The values list
     * (string 7), title (string 4) and subtitle (string 5) are searched first, then the base
     * element's own filter. Returns true if any of them matched, and callback may be null.
     */
    public final boolean applyFilter(String filterText, String filterMode, FilterCallback callback) {

        boolean applies = false;

        if (TaskerVariables.containsVarRef(getString(7), filterText, true)) {
            if (callback != null) callback.onNameMatched();
            applies = true;
        }
        if (TaskerVariables.containsVarRef(getString(4), filterText, true)) {
            if (callback != null) callback.onValueMatched();
            applies = true;
        }

        if (TaskerVariables.containsVarRef(getString(5), filterText, true)) {
            if (callback != null) callback.onIndexMatched();
            applies = true;
        }

        if (super.matchesFilter(filterText, filterMode)) {
            if (callback != null) callback.onDefaultMatched();
            applies = true;
        }

        return applies;
    }

    @Override
    public final String getDescription(Resources res) { 
        String desc = ResourceStrings.getString(res, 899, new Object[0]);
        // Appends the child count on its own line when there are items; three items give the base
        // text, a newline and (3).
        if (getItemCount() > 0) {
        	desc += "\n(" + getItemCount() + ")";
        }
        return desc; 
    }

    public final boolean matchesKey(int keyCode) {
        boolean consumed = false;
        boolean matches = true;
        // Normalizes the name sent as %key_name. KEYCODE_VOLUME_UP becomes volume_up, and an empty
        // or all-digit name becomes unknown.
        String keyName = KeyEvent.keyCodeToString(keyCode);
        if (TextUtils.isEmpty(keyName)) {
            keyName = "unknown";
        } else if (TextUtils.isDigitsOnly(keyName)) {
            keyName = "unknown";
        } else if (keyName.startsWith("KEYCODE_")) {
            keyName = keyName.substring(8);
        }
        keyName = keyName.toLowerCase();

        // Without a Key handler, or with a filter that lists no keys, every key matches and the
        // event fires. Otherwise keyCode must equal one of the filter's codes.
        if (hasEventHandler(ElementEvent.Key)) {
            KeyFilterElement kfe = (KeyFilterElement) getEventElement(ElementEvent.Key);
            if (kfe.hasKeys()) {
                matches = false;
                // check hardware code or name
                String[] keys = kfe.getKeys().split("/");
                // Each slash-separated entry is upper-cased and tried as a full constant name,
                // then with KEYCODE_ prefixed, so both KEYCODE_BACK and back match.
                // keyCodeFromString gives 0 for an unknown name.
                for(String key: keys) {
                    key = key.toUpperCase();
                    int code = KeyEvent.keyCodeFromString(key);
                    if (code == 0) {
                        code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
                    }
                    if (code == keyCode) {
                        matches = true; 
                        break;
                    }
                }
            }
            // The returned consumed value is the filter's isInverted flag on a match. It stays
            // false with no Key handler or no match.
            if (matches) {
                consumed = kfe.isInverted();
            }
        }

        // fire event
        if (matches) {
            fireEvent(eventHandler, ElementEvent.Key, new TaskVariable("%key_code", keyCode), new TaskVariable("%key_name", keyName));
        }
        
        return consumed;
    }

    public final void setBackgroundColor(int color) {
        // Kept as a hex string, the same form getColor parses after variable substitution.
        setString(2, ColorUtils.toHexString(color));
    }

    public final void setDisplayMode(int displayMode) {
        // Takes a raw ordinal. It must be 0 to 2, or getDisplayMode throws when indexing
        // DisplayMode.values().
        setInt(0, displayMode);
    }

    @Override
    protected final boolean onPressed() {
        return true;
    }

    @Override
    protected final void onReleased() {
        // do nothing
    }

    // PROPERTIES METHODS

    public final void setValues(String values) {
        // The comma-separated list later split by getValueList and searched by applyFilter.
        setString(7, values);
    }

    public final void addReferences(Set set) {
        // Adds the icon's references only when hasIcon is true, which also covers a missing icon
        // property.
        if (hasIcon()) {
            getProperty(6).addReferences(set);
        }
    }

    public final Drawable getIconDrawable(Context context) { return getProperty(6).getDrawable(context); }
    
    @Override
    public final boolean isHiddenOption(int optionIdx, int previousOptionIdx) {
        // Title and subtitle options (4 and 5) are always hidden, in addition to whatever the base
        // class hides.
        return (
                optionIdx == 4
                || optionIdx == 5
                || super.isHiddenOption(optionIdx, previousOptionIdx)
        );
    }

    // ElementHost methods

    @Override
    public final ElementAdapter createAdapter(Context context, DragHelper dragHelper, ElementMode m, Bundle parentVars) {
        // Only Build mode creates an adapter over the children. Any other mode is logged, and the
        // current adapter field, possibly null, is returned unchanged.
        if (m != ElementMode.Build) {
            Logger.error("SEP", "createAdapter: bad mode: " + m);
        } else {
            adapter = new ElementAdapter(context, dragHelper, m, children, null, parentVars);
            adapter.setInputMode(InputMode.None);
        }

        return adapter;
    }

    @Override
    public final void bindView(Context context, VarScope parentVars, int bindFlags) {
    }

    @Override
    public final void attachListener(ElementEventHandler scene, ElementListener captureHost) {
        // Only the scene is kept; captureHost is not used by this element.
        this.eventHandler = scene;
    }

    public final ImageRef getIconSpec() {
        return getProperty(6);
    }

    /**
     * Reads the ordinal in int 1. A value outside 0 to 11 throws.
     */
    public final ScreenOrientation getOrientation() { return ScreenOrientation.values()[getInt(1)]; }
    public final boolean hasTitle() { return !TextUtils.isEmpty(getString(4)); }
    public final boolean hasSubtitle() { return !TextUtils.isEmpty(getString(5)); }
    public final String getTitleText(Context context) {
        // Logs the variables in scope, then substitutes variable references in the title text.
        if (getVariables() != null) {
        	Logger.debug("SEP", "parent vars: " + getVariables().toString());
        } else {
        	Logger.debug("SEP", "no parent variables");
        }
        return TaskerVariables.substituteVars(context, getString(4), getVariables()); 
    }
    public final String getSubtitleText(Context context) { return TaskerVariables.substituteVars(context, getString(5), getVariables()); }
    public final boolean hasIcon() { return getProperty(6) != null && !getProperty(6).isEmpty(); }
    public final DisplayMode getDisplayMode() { return DisplayMode.values()[getInt(0)]; }

    public final boolean isActivityMode() { return getDisplayMode() == DisplayMode.Activity; }
    public final boolean isOverlayMode() { return getDisplayMode() == DisplayMode.Overlay; }

    public final ElementTheme getTheme() { return ElementTheme.values()[getInt(3)]; }
    public final int getColor(Context c) {
        // Variables are resolved first, so string 2 may hold a variable reference rather than
        // literal hex.
        String h = Element.resolveVars(c, getString(2), getVariables());
        return ColorUtils.toColorInt(h);
    }

    public final boolean onIconClick() {
        // Reports the click as handled even when no IconClick handler is set.
        if (hasEventHandler(ElementEvent.IconClick)) fireEvent(eventHandler, ElementEvent.IconClick);
        return true; 
    }

    public final boolean hasIconClick() { return hasEventHandler(ElementEvent.IconClick); }

    @Override
    public final ElementItem createItem() {
    	return new ElementItem(null, null, null);
    }

    @Override
    public final ElementState serialize(int mode) {
        // Unlike RectElement and SliderElement, this also writes the child items, so copy keeps
        // them.
        ElementState ss = new ElementState(getElementName(), getVersion());
        super.saveState(ss, mode);
        saveChildren(children, ss, mode);
        return ss;
    }

    public final void fireItemSelected(int tapIndex, String tapLabel) {
        // Sends the chosen index and label as %tap_index and %tap_label.
        fireEvent(eventHandler, ElementEvent.ItemSelected,
                new TaskVariable("%tap_index", tapIndex),
                new TaskVariable("%tap_label", tapLabel));
    }

    @Override
    public final ElementEvent[] getEvents() { return eventTypes; }

    @Override
    public final String[] getOptionNames(Resources res, int optionIdx) {
        // Orientation (1), display mode (0) and theme (3) have fixed label lists. Every other
        // option returns null.
        if (optionIdx == 1) {
            return ResourceStrings.getStrings(res, orientationLabelIds);
        } else if (optionIdx == 0) {
            return ResourceStrings.getStrings(res, modeLabelIds);
        } else if (optionIdx == 3) {
        	return ResourceStrings.getStrings(res, themeLabelIds);
        }
        return null;
    }

    @Override
    public final Element copy(boolean withState) {
        // Copies by round-tripping through serialize(0), so withState is not consulted.
        return new PropertiesElement(serialize(0));
    }

    @Override
    public final int[] getIds() { return ids; }

    public final String[] getValueList(Context context, Bundle extraVars) {
        // Substitutes variables in string 7, then splits on commas with the spaces around them
        // trimmed: "a , b,c" gives a, b, c. Empty text or a lone comma gives an empty array, and
        // String.split drops trailing empty entries, so "a,b," gives a, b.
        String text = TaskerVariables.substituteVars(context, getString(7), extraVars);
        return TextUtils.isEmpty(text) || text.matches("^\\s*,\\s*$") ? new String[0] : text.split("\\s*,\\s*");
    }


	/**
	 * The element is never rendered: getView, getLabel and createView all return null.
	 */
	@Override
	public final View getView() {
		return null;
	}

	@Override
	public final String getLabel(Context context) {
		return null;
	}

	@Override
	public final View createView(Context context, int width) {
		return null;// no way to render
	}

	@Override
	public final InputMode getInputMode() {
		return InputMode.None;
	}
}
