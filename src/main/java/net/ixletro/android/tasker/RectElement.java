/*
 * A rectangle element that keeps a RectShape and mirrors its fill and stroke colours in int
 * properties 6 and 7. A new element copies the colours from the shape into the properties. One
 * restored from saved state copies them back from the properties into the shape, so the properties
 * are what persist. bindView renders the shape into a bitmap at the element's maximum size and
 * stretches it over the ImageView.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.ImageView;

public final class RectElement extends ShapeElement implements ElementHost {

    protected static final ElementSpec defaultSpec = new ElementSpec(4, 1, 1298, "sename:1", 0, 0, 1089, "", 0, 1, 1521, "col:1:?", 0, 1, 1415,
            "col:1:?", 0, 0, 1538, "0:100", 0, 1, 357, "col:1:?", 0, 0, 1349, "0:30:0", 0, 0, 210, "", 0);

    public RectElement() {
        super(ElementType.RECT, new RectShape());
        bindShape();
    }

    public RectElement(RectShape shape) {
        super(ElementType.RECT, shape);
        bindShape();
    }

    /**
     * The base constructor restores properties first, so getInt reads saved values here.
     * ShapeElement has already applied type, label, description, filter and colour.
     */
    public RectElement(ElementState state) {
        super(ElementType.RECT, new RectShape(), state, "RectElement", 1);
        ((RectShape)shape).setFillColor(getInt(6));
        ((RectShape)shape).setStrokeColor(getInt(7));
    }

	@Override
    public final Element copy(boolean withState) {
        // Copies through serialize(0), so withState is ignored.
        return new RectElement(serialize(0));
    }

    @Override
    public final void bindView(Context context, VarScope vars, int settingFlags) {
    	ImageView view = (ImageView) getBoundView();
    	// Skips all work when no view is bound. A null bitmap from render leaves the previous
    	// image in place.
    	if (view != null) {
   			view.setMaxHeight(getMaxHeight());
			view.setMaxWidth(getMaxWidth());
			view.setScaleType(ImageView.ScaleType.FIT_XY);
    		Bitmap bitmap = ((RectShape) shape).render(context, getMaxWidth(), getMaxHeight(), ImageQuality.getQuality());
    		if (bitmap != null) view.setImageBitmap(bitmap);
    	}
    }

    /**
     * Runs only for newly built elements, since restoring copies in the other direction.
     */
    private void bindShape() {
        RectShape rectShape = (RectShape) shape;
        setInt(6, rectShape.getFillColor());
        setInt(7, rectShape.getStrokeColor());
    }

    @Override
    protected final ElementSpec getSpec() { return defaultSpec; }
    public static String getElementName() { return "RectElement"; }
    public static int getVersion() { return 1; }

    @Override
    public final String[] getOptionNames(Resources res, int optionIdx) {
        // Option 7 takes its names from RectShape; other options use ShapeElement's list.
        if (optionIdx == 7) return RectShape.getOptionNames(res);
        return super.getOptionNames(res, optionIdx);
    }

    public final RectShape getRectShape() { return (RectShape) shape; }

    @Override
    public final ElementState serialize(int mode) {
        // Only base state is written; the colours travel inside properties 6 and 7.
        ElementState ss = new ElementState("RectElement", 1);
        super.saveState(ss, mode);
        return ss;
    }
}
