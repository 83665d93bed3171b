/*
 * Stores an element's settings in a slots array whose kinds come from ElementSpec, and its x, y,
 * width and height in one int[4] per Orientation. The restoring constructor and saveState mirror
 * each other over one Bundle with the keys s<i>, geom, vis, ev.<event> and task.<event>, and
 * fromState chooses the subclass by the saved type name. makeView calls the subclass hooks in
 * order: createView, bindView, then attachListener. bindTouchListener and bindClickListener turn
 * touches into Click, LongClick and Stroke events for the scene.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import java.util.EnumMap;
import java.util.Map;

/**
 * Base of scene elements. An element keeps numbered slots described by its ElementSpec (slot 0
 * is usually its name), a position and size for each Orientation, a visibility, the elements that
 * handle its events, and the view it is bound to while shown.
 */
public abstract class Element implements Packable {

    /**
     * Bundle keys. Slot and event keys get the slot number or event name appended, as in s0 or
     * ev.Click.
     */
    private static final String KEY_SLOT = "s";
    private static final String KEY_GEOMETRY = "geom";
    private static final String KEY_VISIBLE = "vis";
    private static final String KEY_EVENT = "ev.";
    private static final String KEY_TASK = "task.";

    /**
     * Indexes into each orientation's row of geometry.
     */
    private static final int X = 0;
    private static final int Y = 1;
    private static final int W = 2;
    private static final int H = 3;

    /**
     * Tap movement limit in pixels: a touch that moves less than this is not a stroke.
     */
    private static final int STROKE_MIN = 24;

    private final ElementType type;
    private final Object[] slots;
    /**
     * One row per Orientation, indexed by ordinal; every value is zero until it is set or
     * restored.
     */
    private final int[][] geometry = new int[Orientation.values().length][4];
    /**
     * Holds Element handlers keyed by ElementEvent. The map is raw, so the getters cast.
     */
    private final Map eventElements = new EnumMap(ElementEvent.class);
    /** Event -> the name of the task the event runs. */
    private final Map eventTasks = new EnumMap(ElementEvent.class);
    private Orientation currentOrientation = Orientation.Port;
    private boolean visible = true;
    /**
     * Applied only by getCurrentHeight and the getMax getters; the stored geometry stays unscaled.
     */
    private double scale = 1.0;
    /**
     * While true, the touch listener swallows touches and the click listeners fire nothing.
     */
    private boolean inputDisabled;
    private View boundView;
    /**
     * Set by makeView after the view is wired, and never cleared.
     */
    private boolean ready;

    /**
     * The scene's local variables; set by the scene that holds the element.
     */
    Bundle variables;

    protected Element(ElementType type) {
        this.type = type;
        // getSpec is a subclass method called during base construction, so it must not rely on
        // fields of the subclass, which Java has not yet set.
        ElementSpec spec = getSpec();
        slots = new Object[spec.getSlotCount()];
        for (int i = 0; i < slots.length; i++) {
            // Every slot starts as a value, not null: 0, an empty ImageRef, a new TextFormat or an
            // empty string, chosen by the slot's kind.
            slots[i] = defaultValue(spec.getKind(i));
        }
    }

    /**
     * Restores slots, geometry, visibility and event handlers from saved state. The state must be
     * of the desired element class, at no newer a version.
     */
    protected Element(ElementType type, ElementState ss, String desiredElementClass, int desiredVersion) {
        this(type);
        ss.checkVersion(desiredElementClass, desiredVersion);
        Bundle b = ss.toBundle();
        ElementSpec spec = getSpec();
        for (int i = 0; i < slots.length; i++) {
            String key = KEY_SLOT + i;
            // A slot missing from the state keeps its default, so state saved with fewer slots
            // still loads.
            if (!b.containsKey(key)) continue;
            switch (spec.getKind(i)) {
                case ElementSpec.KIND_INT:
                    slots[i] = b.getInt(key);
                    break;
                case ElementSpec.KIND_ICON:
                    // An icon is saved as its string form and rebuilt from it.
                    slots[i] = new ImageRef(b.getString(key));
                    break;
                case ElementSpec.KIND_FORMAT:
                    slots[i] = TextFormat.fromBundle(b.getBundle(key));
                    break;
                default:
                    slots[i] = b.getString(key);
                    break;
            }
        }
        // Copies four values per orientation, so the array must hold 4 entries for every
        // Orientation, as saveState writes it. A shorter array makes arraycopy throw.
        int[] g = b.getIntArray(KEY_GEOMETRY);
        if (g != null) {
            for (int o = 0; o < geometry.length; o++) {
                System.arraycopy(g, o * 4, geometry[o], 0, 4);
            }
        }
        // A missing flag means visible.
        visible = b.getBoolean(KEY_VISIBLE, true);
        for (ElementEvent e : ElementEvent.values()) {
            Bundle eb = b.getBundle(KEY_EVENT + e.name());
            // Handler elements are rebuilt recursively through fromState.
            if (eb != null) eventElements.put(e, fromState(new ElementState(eb)));
            String task = b.getString(KEY_TASK + e.name());
            if (task != null) eventTasks.put(e, task);
        }
    }

    private static Object defaultValue(int kind) {
        switch (kind) {
            case ElementSpec.KIND_INT:
                return 0;
            case ElementSpec.KIND_ICON:
                return new ImageRef();
            case ElementSpec.KIND_FORMAT:
                return new TextFormat();
            default:
                return "";
        }
    }

    /**
     * Rebuilds a saved element of any of the kinds that can be restored.
     */
    public static Element fromState(ElementState ss) {
        // Tries each known subclass name in turn. An unknown name throws DataLoadException instead
        // of returning null.
        String name = ss.getTypeName();
        if (RectElement.getElementName().equals(name)) return new RectElement(ss);
        if (SliderElement.getElementName().equals(name)) return new SliderElement(ss);
        if (SpinnerElement.getElementName().equals(name)) return new SpinnerElement(ss);
        if (PropertiesElement.getElementName().equals(name)) return new PropertiesElement(ss);
        if (KeyFilterElement.getElementName().equals(name)) return new KeyFilterElement(ss);
        if (TextElement.getElementName().equals(name)) return new TextElement(ss);
        if (ButtonElement.getElementName().equals(name)) return new ButtonElement(ss);
        if (TextEditElement.getElementName().equals(name)) return new TextEditElement(ss);
        if (ImageElement.getElementName().equals(name)) return new ImageElement(ss);
        if (MenuElement.getElementName().equals(name)) return new MenuElement(ss);
        if (WebElement.getElementName().equals(name)) return new WebElement(ss);
        throw new DataLoadException("unknown element " + name);
    }

    // slots

    public final int getInt(int slot) { return (Integer) slots[slot]; }

    /**
     * The setters store without checking the slot's kind. A value of the wrong kind only shows up
     * when a getter or saveState casts it.
     */
    public final void setInt(int slot, int value) { slots[slot] = value; }

    public final String getString(int slot) { return (String) slots[slot]; }

    public final void setString(int slot, String value) { slots[slot] = value; }

    public final ImageRef getProperty(int slot) { return (ImageRef) slots[slot]; }

    public final void setObject(int slot, Object value) { slots[slot] = value; }

    public final TextFormat getTextFormat(int slot) { return (TextFormat) slots[slot]; }

    /**
     * The element's name, from slot 0 when that slot holds a name; null otherwise.
     */
    public final String getName() {
        // The spec's constraint for slot 0 decides: only a constraint starting with sename makes
        // slot 0 the name. An element with no slots has no name.
        if (slots.length == 0 || !getSpec().getConstraint(0).startsWith("sename")) return null;
        return getString(0);
    }

    public final ElementType getType() { return type; }

    // geometry, in pixels at scale 1

    public final void setCurrentOrientation(Orientation o) { currentOrientation = o; }

    public final int getX(Orientation o) { return geometry[o.ordinal()][X]; }

    public final void setX(Orientation o, int x) { geometry[o.ordinal()][X] = x; }

    public final int getY(Orientation o) { return geometry[o.ordinal()][Y]; }

    public final void setY(Orientation o, int y) { geometry[o.ordinal()][Y] = y; }

    public final int getWidth(Orientation o) { return geometry[o.ordinal()][W]; }

    public final void setWidth(Orientation o, int w) { geometry[o.ordinal()][W] = w; }

    public final int getHeight(Orientation o) { return geometry[o.ordinal()][H]; }

    public final void setHeight(Orientation o, int h) { geometry[o.ordinal()][H] = h; }

    /**
     * Bottom and right are computed, not stored: y 40 with height 60 gives a bottom of 100.
     */
    public final int getBottom(Orientation o) { return getY(o) + getHeight(o); }

    public final int getRight(Orientation o) { return getX(o) + getWidth(o); }

    /**
     * The one-argument forms use the orientation given to setCurrentOrientation, which is Port
     * until it is set.
     */
    public final int getX() { return getX(currentOrientation); }

    public final void setX(int x) { setX(currentOrientation, x); }

    public final int getWidth() { return getWidth(currentOrientation); }

    public final void setWidth(int w) { setWidth(currentOrientation, w); }

    public final int getRight() { return getRight(currentOrientation); }

    /**
     * The height in the current orientation, scaled.
     */
    public final int getCurrentHeight() { return (int) (getHeight(currentOrientation) * scale); }

    /**
     * The scaled size the view may take in the current orientation.
     */
    public final int getMaxWidth() { return (int) (getWidth(currentOrientation) * scale); }

    /**
     * Gives the same value as getCurrentHeight. The cast truncates, so height 50 at scale 1.25 is
     * 62.5 and becomes 62.
     */
    public final int getMaxHeight() { return (int) (getHeight(currentOrientation) * scale); }

    public final double getScale() { return scale; }

    /**
     * Sets the scale the element is drawn at and returns it.
     */
    public double applyScale(double scale) {
        // Only stores the scale. The new scale shows in later getCurrentHeight and getMax calls
        // and in the width makeView passes on.
        this.scale = scale;
        return scale;
    }

    /**
     * dp to pixels on this screen; the element's scale is not applied.
     */
    public final int toPixels(int dp) {
        // Before any view is bound, the system resources' density is used: 10 dp at density 2
        // gives 20.
        Resources res = boundView != null ? boundView.getResources() : Resources.getSystem();
        return Math.round(dp * res.getDisplayMetrics().density);
    }

    public final boolean isVisible() { return visible; }

    public final void setVisible(boolean visible) {
        this.visible = visible;
        // Hidden means GONE, so the view takes no layout space.
        if (boundView != null) boundView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // view

    /**
     * Creates the element's view, fills it and wires its listeners, as a scene does when it is
     * shown. flags as for bindView (bit 2: read-only).
     */
    public final View makeView(Context context, VarScope vars, int flags, ElementEventHandler scene,
                               ElementListener captureHost) {
        // The width passed is the scaled maximum width at this moment.
        boundView = createView(context, getMaxWidth());
        // createView may return null. bindView and attachListener still run, but isReady stays
        // false.
        if (boundView != null && !visible) boundView.setVisibility(View.GONE);
        bindView(context, vars, flags);
        attachListener(scene, captureHost);
        ready = true;
        return boundView;
    }

    public final View getBoundView() { return boundView; }

    public final boolean isBound() { return boundView != null; }

    /**
     * True once the view is made, filled and wired.
     */
    public final boolean isReady() { return ready && boundView != null; }

    public final void setInputDisabled(boolean disabled) { inputDisabled = disabled; }

    public final boolean isInputDisabled() { return inputDisabled; }

    public final Bundle getVariables() { return variables; }

    public static String resolveVars(Context context, String text, Bundle vars) {
        // Replacement is done by TaskerVariables.substituteVars with the given bundle.
        return TaskerVariables.substituteVars(context, text, vars);
    }

    // events

    public final boolean hasEventHandler(ElementEvent event) { return eventElements.containsKey(event); }

    /**
     * The element that handles the event (e.g. a KeyFilterElement for Key), or null.
     */
    public final Element getEventElement(ElementEvent event) { return (Element) eventElements.get(event); }

    public final void setEventElement(ElementEvent event, Element handler) {
        // A null handler removes the entry, so hasEventHandler becomes false for that event.
        if (handler == null) eventElements.remove(event);
        else eventElements.put(event, handler);
    }

    /** The name of the task the event runs, or null. */
    public final String getEventTask(ElementEvent event) { return (String) eventTasks.get(event); }

    public final void setEventTask(ElementEvent event, String taskName) {
        // An empty name also removes the entry, so saveState never writes an empty task name.
        if (taskName == null || taskName.length() == 0) eventTasks.remove(event);
        else eventTasks.put(event, taskName);
    }

    /**
     * Reports the event to the scene; nothing happens without one.
     */
    public final void fireEvent(ElementEventHandler scene, ElementEvent event, TaskVariable... vars) {
        // The vars go to the scene with the event, such as %stroke_dir and %stroke_len for a
        // Stroke.
        if (scene != null) scene.onElementEvent(this, event, vars);
    }

    /**
     * Shows press feedback on touch down; true when some was shown.
     */
    protected boolean onPressed() { return false; }

    protected void onReleased() {}

    /**
     * Press feedback, and Stroke events when the host listens for them. Then the touch listener
     * takes every touch (the result is true, "exclusive") and reports a short touch as a Click.
     */
    protected boolean bindTouchListener(View view, final ElementListener captureHost, final ElementEventHandler scene) {
        // Decided once at binding; a later change in what the host listens for takes effect only
        // when the listener is bound again.
        final boolean exclusive = captureHost != null && captureHost.isListening(ElementEvent.Stroke);
        view.setOnTouchListener(new View.OnTouchListener() {
            // Where the current touch went down, kept for the up event.
            float downX, downY;

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Disabled input is consumed whole, so the view's own click and long-click
                // handling never runs either.
                if (inputDisabled) return true;
                switch (ev.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = ev.getX();
                        downY = ev.getY();
                        onPressed();
                        break;
                    case MotionEvent.ACTION_UP:
                        onReleased();
                        if (exclusive) {
                            float dx = ev.getX() - downX;
                            float dy = ev.getY() - downY;
                            // A move under 24 pixels on both axes is a tap: from (10,10) to
                            // (30,25) moves 20 and 15, so it is a Click. Otherwise the larger axis
                            // names the direction: dx 100 and dy -30 give right, with length
                            // sqrt(10000 + 900) = 104.
                            if (Math.abs(dx) < STROKE_MIN && Math.abs(dy) < STROKE_MIN) {
                                // A tap fires Click only when the host listens for it, while a
                                // Stroke always fires in exclusive mode.
                                if (captureHost.isListening(ElementEvent.Click)) fireEvent(scene, ElementEvent.Click);
                            } else {
                                String dir = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? "right" : "left") : (dy > 0 ? "down" : "up");
                                int len = (int) Math.sqrt(dx * dx + dy * dy);
                                fireEvent(scene, ElementEvent.Stroke, new TaskVariable("%stroke_dir", dir),
                                        new TaskVariable("%stroke_len", len));
                            }
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        onReleased();
                        break;
                }
                // Returning false when not exclusive lets the view handle the touch itself, which
                // is how its click listeners get to fire.
                return exclusive;
            }
        });
        return exclusive;
    }

    /**
     * Click and LongClick events for a host that listens for them. Not bound when the touch
     * listener is exclusive, because the view then never sees the clicks.
     */
    protected void bindClickListener(View view, final ElementListener captureHost, final ElementEventHandler scene,
                                     boolean exclusive) {
        // Nothing is bound without a host.
        if (exclusive || captureHost == null) return;
        if (captureHost.isListening(ElementEvent.Click)) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!inputDisabled) fireEvent(scene, ElementEvent.Click);
                }
            });
        }
        if (captureHost.isListening(ElementEvent.LongClick)) {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the long press unhandled, so a click can still follow
                    // on release.
                    if (inputDisabled) return false;
                    fireEvent(scene, ElementEvent.LongClick);
                    return true;
                }
            });
        }
    }

    // state

    /**
     * Writes slots, geometry, visibility and event handlers.
     */
    public void saveState(ElementState ss, int mode) {
        // Writes into the bundle the state wraps, using the same keys the restoring constructor
        // reads.
        Bundle b = ss.toBundle();
        ElementSpec spec = getSpec();
        for (int i = 0; i < slots.length; i++) {
            String key = KEY_SLOT + i;
            switch (spec.getKind(i)) {
                case ElementSpec.KIND_INT:
                    b.putInt(key, getInt(i));
                    break;
                case ElementSpec.KIND_ICON:
                    // An icon slot must hold an ImageRef, whose string form is what the
                    // constructor passes back to new ImageRef.
                    b.putString(key, getProperty(i).toString());
                    break;
                case ElementSpec.KIND_FORMAT:
                    b.putBundle(key, getTextFormat(i).toBundle());
                    break;
                default:
                    b.putString(key, getString(i));
                    break;
            }
        }
        // Flattened by orientation ordinal: orientation o fills entries 4o to 4o+3.
        int[] g = new int[geometry.length * 4];
        for (int o = 0; o < geometry.length; o++) {
            System.arraycopy(geometry[o], 0, g, o * 4, 4);
        }
        b.putIntArray(KEY_GEOMETRY, g);
        b.putBoolean(KEY_VISIBLE, visible);
        for (Object o : eventElements.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            b.putBundle(KEY_EVENT + ((ElementEvent) entry.getKey()).name(),
                    ((Element) entry.getValue()).serialize(mode).toBundle());
        }
        for (Object o : eventTasks.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            b.putString(KEY_TASK + ((ElementEvent) entry.getKey()).name(), (String) entry.getValue());
        }
    }

    // search, options and description

    /**
     * True when the element's name contains the text, ignoring case.
     */
    public boolean matchesFilter(String filterText, String filterMode) {
        // An empty name or an empty filter never matches. Otherwise the filter "BuT" matches the
        // name "My Button".
        String name = getName();
        return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(filterText)
                && name.toLowerCase().contains(filterText.toLowerCase());
    }

    /**
     * The choices for an option (slot), or null for free input.
     */
    public String[] getOptionNames(Resources res, int optionIdx) { return null; }

    public boolean isHiddenOption(int optionIdx, int previousOptionIdx) {
        // Hidden only through the spec's FLAG_HIDDEN bit for that option.
        return (getSpec().getFlags(optionIdx) & ElementSpec.FLAG_HIDDEN) != 0;
    }

    /**
     * Built from the lowercased type name: a type named SLIDER gives element_slider.html.
     */
    public String getHelpPage() { return "element_" + type.name().toLowerCase() + ".html"; }

    /**
     * The element type's display name.
     */
    public String getDisplayTypeName() {
        String n = type.name();
        // Only the first letter stays uppercase, so a type named TEXTEDIT shows as Textedit.
        return n.charAt(0) + n.substring(1).toLowerCase();
    }

    /**
     * Fixed defaults of 100 by 48 whatever the flags; subclasses may override them.
     */
    public int getDefaultWidth(int spanFlags) { return 100; }

    public int getDefaultHeight(int spanFlags) { return 48; }

    public String getDescription(Resources res) {
        String name = getName();
        // With no name, only the type name is shown; otherwise the result is "type: name".
        return TextUtils.isEmpty(name) ? getDisplayTypeName() : getDisplayTypeName() + ": " + name;
    }

    public InputMode getInputMode() { return InputMode.None; }

    /**
     * String ids of the element type names, in ElementType order.
     */
    public static int[] getTypeStringIds() {
        return ElementType.getNameIds();
    }

    /**
     * The things a Test Element action can ask about an element.
     */
    public static String[] getElementTestNames(Resources res) {
        // Returned in this order: value, visible, position, size.
        return ResourceStrings.getStrings(res, new int[] {R.string.scene_test_value, R.string.scene_test_visible,
                R.string.scene_test_position, R.string.scene_test_size});
    }

    // what each element gives

    public abstract View createView(Context context, int width);

    public abstract String getLabel(Context context);

    /**
     * Called by makeView right after createView, with the same flags.
     */
    public abstract void bindView(Context context, VarScope vars, int flags);

    /**
     * Called last by makeView, with the scene and host that this element's events go to.
     */
    public abstract void attachListener(ElementEventHandler scene, ElementListener captureHost);

    public abstract ElementEvent[] getEvents();

    /**
     * Label string ids, one per event of getEvents.
     */
    public abstract int[] getIds();

    public abstract View getView();

    public abstract Element copy(boolean withState);

    protected abstract ElementSpec getSpec();
}
