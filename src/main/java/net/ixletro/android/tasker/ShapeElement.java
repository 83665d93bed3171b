/*
 * Common base for shape elements. It owns a ShapeSpec and mirrors its type, label, description,
 * colour and filter in properties 1 to 5. Building from a shape copies shape to properties, while
 * restoring from state copies properties to shape, and within this class the copy happens only in
 * the constructors. Each element shows as an ImageView that dims to half alpha while pressed and
 * returns to full alpha on release.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

public abstract class ShapeElement extends Element {

    private static final int[] ids = { 74, 86, 371 };

    private static final ElementEvent[] events = { ElementEvent.Click, ElementEvent.LongClick, ElementEvent.Stroke };

    /**
     * Protected so subclasses can cast it to their concrete shape type.
     */
    protected ShapeSpec shape;

    public ShapeElement(ElementType type, ShapeSpec shape) {
        super(type);
        this.shape = shape;
        setInt(1, this.shape.getShapeType().ordinal());
        setString(2, this.shape.getLabel());
        setString(3, this.shape.getDescription());
        setString(5, this.shape.getFilter());
        setInt(4, this.shape.getColor());
    }

    public ShapeElement(ElementType type,
                         ShapeSpec shape,
                         ElementState ss,
                         String desiredElementClass,
                         int desiredVersion) {
        super(type, ss, desiredElementClass, desiredVersion);
        this.shape = shape;
        // Type is stored as a ShapeType ordinal, so reordering that enum changes how saved shapes
        // restore.
        this.shape.setShapeType(ShapeType.values()[getInt(1)]);
        this.shape.setLabel(getString(2));
        this.shape.setDescription(getString(3));
        this.shape.setFilter(getString(5));
        this.shape.setColor(getInt(4));
    }

    @Override
    protected final boolean onPressed() {
        ((ImageView) getBoundView()).setAlpha(0.5f);
        return true;
    }

    @Override
    protected final void onReleased() {
        // An unbound view is tolerated here.
        ImageView iv = (ImageView) getBoundView();
        if (iv != null) {
            iv.setAlpha(1.0f);
        }
    }
    
    @Override
    public final View createView(Context context, int width) {
        return new ImageView(context);
    }


    @Override
    public final String getLabel(Context context) { return shape.getLabel(); }

    @Override
    public final void saveState(ElementState ss, int mode) {
        // A final pass-through: shape fields persist only through the properties set in the
        // constructors.
        super.saveState(ss, mode);
    }


    @Override
    public final ElementEvent[] getEvents() {
        return events;
    }

    @Override
    public final void attachListener(ElementEventHandler scene, ElementListener captureHost) {
        // Touch binding runs first because its result decides whether the click binding is
        // exclusive.
        boolean exclusive = super.bindTouchListener(getBoundView(), captureHost, scene);
        super.bindClickListener(getBoundView(), captureHost, scene, exclusive);
    }

    @Override
    public final int[] getIds() { return ids; }

    public final ShapeSpec getShape() { return shape; }

    @Override
    public final boolean matchesFilter(String filterText, String filterMode) {
    	// Also searches the shape's label, description and filter text, stopping at the first
    	// match.
    	return super.matchesFilter(filterText, filterMode) || 
        TaskerVariables.containsVarRef(shape.getLabel(), filterText, true) ||
        TaskerVariables.containsVarRef(shape.getDescription(), filterText, true) ||
        TaskerVariables.containsVarRef(shape.getFilter(), filterText, true);
    }

    @Override
    public String[] getOptionNames(Resources res, int optionIdx) {
    	if (optionIdx == 1) return ShapeSpec.getShapeTypeNames(res);
    	return null;
    }

    @Override
    public final String getHelpPage() { return "element_shape.html"; }

	@Override
	public final View getView() {
		return getBoundView();
	}

}
