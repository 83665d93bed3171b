/*
 * A mutable holder whose shape type is set by the constructor. Its text fields start empty and its
 * colour at 0, and each has a plain getter and setter. getShapeTypeNames turns the label table
 * into strings.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

/**
 * The model of a drawn shape: its type, a label, a description, a filter text and a colour.
 */
public class ShapeSpec {

    /**
     * One label id per ShapeType, indexed by ordinal. A new ShapeType value needs its label added
     * at the same position.
     */
    private static final int[] shapeTypeLabelIds = { R.string.scene_shape_rect };

    private ShapeType shapeType;
    private String label = "";
    private String description = "";
    private String filter = "";
    private int color;

    public ShapeSpec(ShapeType shapeType) {
        this.shapeType = shapeType;
    }

    public final ShapeType getShapeType() { return shapeType; }

    public final void setShapeType(ShapeType shapeType) { this.shapeType = shapeType; }

    public final String getLabel() { return label; }

    public final void setLabel(String label) { this.label = label; }

    public final String getDescription() { return description; }

    public final void setDescription(String description) { this.description = description; }

    public final String getFilter() { return filter; }

    public final void setFilter(String filter) { this.filter = filter; }

    public final int getColor() { return color; }

    public final void setColor(int color) { this.color = color; }

    /**
     * The shape type names, in ShapeType order.
     */
    public static String[] getShapeTypeNames(Resources res) {
        return ResourceStrings.getStrings(res, shapeTypeLabelIds);
    }
}
