package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

/**
 * An image. Slot 0 holds the name, 1 the image.
 */
public final class ImageElement extends Element implements ElementHost {

    protected static final ElementSpec defaultSpec = new ElementSpec(4, 1, R.string.scene_slot_name, "sename:1", 0, 4,
            R.string.scene_slot_image, "", 0);

    private static final int[] ids = { 74, 86 };
    private static final ElementEvent[] events = { ElementEvent.Click, ElementEvent.LongClick };

    private static final int[] controlIds = { R.string.scene_image_zoom_in, R.string.scene_image_zoom_out,
            R.string.scene_image_zoom_reset };

    public ImageElement(String name) {
        super(ElementType.IMAGE);
        setString(0, name);
    }

    public ImageElement(ElementState state) {
        super(ElementType.IMAGE, state, getElementName(), getVersion());
    }

    public static String getElementName() { return "ImageElement"; }
    public static int getVersion() { return 1; }

    /**
     * What an action can do to the shown image, in the order of its option.
     */
    public static String[] getControlNames(Resources res) {
        return ResourceStrings.getStrings(res, controlIds);
    }

    @Override
    public final View createView(Context context, int width) { return new ImageView(context); }

    @Override
    public final String getLabel(Context context) { return getProperty(1).toString(); }

    @Override
    public final void bindView(Context context, VarScope vars, int flags) {
        ImageView iv = (ImageView) getBoundView();
        if (iv == null) return;
        iv.setImageDrawable(getProperty(1).getDrawable(context));
        setInputDisabled((flags & 2) != 0);
    }

    @Override
    public final void attachListener(ElementEventHandler scene, ElementListener captureHost) {
        View v = getBoundView();
        if (v != null) bindClickListener(v, captureHost, scene, false);
    }

    @Override
    public final ElementEvent[] getEvents() { return events; }

    @Override
    public final int[] getIds() { return ids; }

    @Override
    public final View getView() { return getBoundView(); }

    @Override
    public final Element copy(boolean withState) { return new ImageElement(serialize(0)); }

    @Override
    protected final ElementSpec getSpec() { return defaultSpec; }

    @Override
    public final ElementState serialize(int mode) {
        ElementState ss = new ElementState(getElementName(), getVersion());
        saveState(ss, mode);
        return ss;
    }
}
