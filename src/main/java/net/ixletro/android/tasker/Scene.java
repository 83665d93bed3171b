/*
 * Holds one scene's model and turns it to and from an ElementState bundle. serialize writes the
 * name, background, times, the sizes flattened to two ints per Orientation, and each element under
 * "el0", "el1", … with a count, and the ElementState constructor reads the same keys back. Every
 * element shares the scene's variables Bundle, which addElement hands out and which is never
 * saved, nor are the lock flag and the current orientation. copy goes through that round trip, so
 * a copy shares no element or size array with the original.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * A user-built screen: named elements placed in a box of a given size for each Orientation, a
 * background image, and local variables its elements read.
 */
public class Scene implements Packable, Entity {

    /**
     * Written into every serialized state and checked through checkVersion when a state is read
     * back.
     */
    private static final String TYPE_NAME = "Scene";
    private static final int VERSION = 1;

    private static final int[] displayAsIds = { 870, 612, 1350 };
    /**
     * Listed in the order SceneActions.animate reads its kind argument: 0 plays nothing, 1 fades,
     * and anything higher slides.
     */
    private static final int[] animationIds = { R.string.scene_anim_none, R.string.scene_anim_fade,
            R.string.scene_anim_slide };
    private static final int[] testIds = { R.string.scene_status_test, R.string.scene_status_position,
            R.string.scene_status_size };

    private String name;
    private final List elements = new ArrayList();
    /**
     * Indexed by Orientation ordinal; [o][0] is the width and [o][1] the height, both 0 until set
     * or loaded.
     */
    private final int[][] size = new int[Orientation.values().length][2];
    private Orientation currentOrientation = Orientation.Port;
    private String backgroundImage = "";
    /**
     * Shared by reference with every added element and never serialized, so a scene built from
     * saved state or by copy starts with no variables.
     */
    private final Bundle variables = new Bundle();
    /**
     * Not written by serialize, so it has to be set again after loading.
     */
    private boolean locked;
    // when it was made and last edited (the scene list's Created and Edited orders)
    private long createTime = System.currentTimeMillis();
    /**
     * Starts equal to createTime and only moves on through touch.
     */
    private long editTime = createTime;

    public Scene(String name) {
        this.name = name;
    }

    public Scene(ElementState ss) {
        ss.checkVersion(TYPE_NAME, VERSION);
        Bundle b = ss.toBundle();
        name = b.getString("name");
        backgroundImage = b.getString("bg", "");
        createTime = b.getLong("ct", createTime);
        // A missing "et" falls back to the create time just read, so an old state without times
        // gets both set to this object's creation time.
        editTime = b.getLong("et", createTime);
        int[] s = b.getIntArray("size");
        // The array must hold width then height for each Orientation ordinal, as serialize writes
        // it; a state without it leaves every size at 0.
        if (s != null) {
            for (int o = 0; o < size.length; o++) {
                size[o][0] = s[o * 2];
                size[o][1] = s[o * 2 + 1];
            }
        }
        // A missing count reads as 0 and gives no elements; each element goes through addElement
        // so it gets this scene's variables.
        int n = b.getInt("count");
        for (int i = 0; i < n; i++) {
            addElement(Element.fromState(new ElementState(b.getBundle("el" + i))));
        }
    }

    public final String getName() { return name; }

    public final void setSize(Orientation o, int width, int height) {
        size[o.ordinal()][0] = width;
        size[o.ordinal()][1] = height;
    }

    public final int getWidth(Orientation o) { return size[o.ordinal()][0]; }

    public final int getHeight(Orientation o) { return size[o.ordinal()][1]; }

    /**
     * The width in the current orientation.
     */
    public final int getWidth() { return getWidth(currentOrientation); }

    public final void addElement(Element e) {
        // Elements read the scene's local variables from this one Bundle, so a later setVariable
        // is seen by all of them and resetState clears them all at once.
        e.variables = variables;
        elements.add(e);
    }

    /**
     * The first element with the name, or null.
     */
    public final Element getElement(String elementName) {
        // A linear search in drawing order, so with duplicate names the bottom-most element wins;
        // a null elementName throws NullPointerException.
        for (Object o : elements) {
            Element e = (Element) o;
            if (elementName.equals(e.getName())) return e;
        }
        return null;
    }

    public final boolean hasElement(String elementName) { return getElement(elementName) != null; }

    /** The elements, bottom first (the order they are drawn in). */
    public final List getElements() { return elements; }

    /** The scene's properties (display mode, theme, title, background, key filter), or null. */
    public final PropertiesElement getProperties() {
        for (Object o : elements) {
            if (o instanceof PropertiesElement) return (PropertiesElement) o;
        }
        return null;
    }

    /** Removes the element with the name; false when there is none. */
    public final boolean removeElement(String elementName) {
        Element e = getElement(elementName);
        // Only that first element of the name goes; later ones with the same name stay.
        return e != null && elements.remove(e);
    }

    public final String getBackgroundImage() { return backgroundImage; }

    public final Bundle getVariables() { return variables; }

    /** A copy through saved state (the stored scene stays as it is while a copy is shown). */
    public final Scene copy() { return new Scene(serialize(0)); }

    /**
     * Sets the text of a text, button or text-edit element; other or missing elements are left
     * alone.
     */
    public final void setElementText(String elementName, String text) {
        Element e = getElement(elementName);
        if (e instanceof TextElement) ((TextElement) e).setText(text);
    }

    public final void setBackgroundImage(String image) {
        // Setting null stores the empty string.
        backgroundImage = image == null ? "" : image;
    }

    public final void setVariable(String varName, String value) {
        variables.putString(varName, value);
    }

    /**
     * Keeps every element inside the scene in that orientation: elements are first moved back
     * in, then cut to the scene's size.
     */
    public final void updateLayout(Orientation o) {
        int w = getWidth(o);
        int h = getHeight(o);
        for (Object obj : elements) {
            Element e = (Element) obj;
            // Size is clamped before position so the bound w minus width is never negative: in a
            // 400 wide scene, an element 500 wide at x 50 becomes 400 wide, then x = max(0,
            // min(50, 400 - 400)) = 0.
            e.setWidth(o, Math.min(e.getWidth(o), w));
            e.setHeight(o, Math.min(e.getHeight(o), h));
            e.setX(o, Math.max(0, Math.min(e.getX(o), w - e.getWidth(o))));
            e.setY(o, Math.max(0, Math.min(e.getY(o), h - e.getHeight(o))));
        }
    }

    public final void setCurrentOrientation(Orientation o) {
        currentOrientation = o;
        // Each element keeps its own current orientation, so all are told as well.
        for (Object obj : elements) ((Element) obj).setCurrentOrientation(o);
    }

    @Override
    public final ElementState serialize(int mode) {
        ElementState ss = new ElementState(TYPE_NAME, VERSION);
        Bundle b = ss.toBundle();
        b.putString("name", name);
        b.putString("bg", backgroundImage);
        b.putLong("ct", createTime);
        b.putLong("et", editTime);
        // Flattens the sizes to width, height pairs in ordinal order, e.g. [w0, h0, w1, h1] for
        // two orientations, matching what the constructor reads.
        int[] s = new int[size.length * 2];
        for (int o = 0; o < size.length; o++) {
            s[o * 2] = size[o][0];
            s[o * 2 + 1] = size[o][1];
        }
        b.putIntArray("size", s);
        b.putInt("count", elements.size());
        for (int i = 0; i < elements.size(); i++) {
            // The mode is passed on to each element's own serialize; copy passes 0.
            b.putBundle("el" + i, ((Element) elements.get(i)).serialize(mode).toBundle());
        }
        return ss;
    }

    /**
     * The ways a scene can be shown, in DisplayMode order.
     */
    public static String[] getDisplayAsNames(Resources res) {
        return ResourceStrings.getStrings(res, displayAsIds);
    }

    public static String[] getAnimationNames(Resources res) {
        return ResourceStrings.getStrings(res, animationIds);
    }

    /**
     * The things a Test Scene action can ask about a scene.
     */
    public static String[] getTestNames(Resources res) {
        return ResourceStrings.getStrings(res, testIds);
    }

    // as the main screen lists a scene

    public final EntityType getEntityType() { return EntityType.Scene; }

    /**
     * An empty string counts as no name, as null does.
     */
    public final boolean hasName() { return name != null && name.length() > 0; }

    /** In a locked project (set by ContextStore.recheckLocks): editing it asks for the lock code. */
    public final boolean isLocked() { return locked; }

    public final void setLocked(boolean locked) { this.locked = locked; }

    /**
     * The tasks its elements' events run, as found in the store the main screen and editors work
     * on (a name no task has gives no link).
     */
    public final java.util.Set getLinks(android.content.pm.PackageManager pm) {
        java.util.Set links = new java.util.HashSet();
        // A null store gives an empty set; every ElementEvent of every element is looked at, and a
        // task name with no matching task is skipped.
        ContextStore store = ContextStore.getSlot(DataSlot.Passive, null, false);
        for (Object o : elements)
            for (ElementEvent ev : ElementEvent.values()) {
                String task = ((Element) o).getEventTask(ev);
                BundleVarStore t = task == null || store == null ? null : store.getTaskByName(task);
                if (t != null) links.add(new SceneLink(t.getId()));
            }
        return links;
    }

    public final long getCreateTime() { return createTime; }

    public final long getEditTime() { return editTime; }

    /** Its edit time is now. */
    public final void touch() { editTime = System.currentTimeMillis(); }

    /** Back to its saved state: portrait, no local variables. */
    public final void resetState() {
        setCurrentOrientation(Orientation.Port);
        // Clearing the shared Bundle empties the variables every element sees.
        variables.clear();
    }

    /** Where exported scenes go; null when there is no external storage. */
    public static java.io.File exportDir() {
        java.io.File root = android.os.Environment.getExternalStorageDirectory();
        // The directory is only named here, not created.
        return root == null ? null : new java.io.File(root, "Tasker/scenes");
    }

    /** The names of the SceneSort orders. */
    public static String[] sortNames(Resources res) { return res.getStringArray(R.array.task_sort_names); }

    /** Renaming goes through ContextStore.renameScene, which keeps the store's index right. */
    public final void setName(String name) { this.name = name; }
}
