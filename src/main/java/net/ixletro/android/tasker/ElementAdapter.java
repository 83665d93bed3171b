/*
 * Adapts a list of ElementItem objects to TextView rows: getView sets each row's text from
 * getLabelText, its size and colour from the current TextFormat times the scale factor, and the
 * item's icon on the left. Variables from the vars bundle are substituted only in DisplayLive
 * mode. Rows get drag handling only in Build mode, and only when a DragHelper was given. The
 * setters only change fields that later getView calls read.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows an element's items as rows: each row is the item's label, with variables replaced from
 * the scene's variables, and its icon on the left. In Build mode rows can be dragged.
 */
public class ElementAdapter extends BaseAdapter {

    /**
     * Text size used when no format is defined or its size is not positive.
     */
    private static final int DEFAULT_TEXT_SP = 18;

    private final Context context;
    private final DragHelper dragHelper;
    private final ElementMode mode;
    /**
     * Must hold only ElementItem objects, since getView and getLabelText cast each one.
     */
    private final List items;
    private final Scene itemLayout;
    private final Bundle vars;
    private InputMode inputMode = InputMode.Single;
    private double scale = 1.0;
    private TextFormat format = new TextFormat();

    public ElementAdapter(Context context, DragHelper dragHelper, ElementMode mode, List items, Scene itemLayout, Bundle vars) {
        this.context = context;
        this.dragHelper = dragHelper;
        this.mode = mode;
        this.items = items;
        this.itemLayout = itemLayout;
        this.vars = vars;
    }

    public final void setInputMode(InputMode inputMode) { this.inputMode = inputMode; }

    public final void setScale(double scale) { this.scale = scale; }

    public final void setFormat(TextFormat format) { this.format = format; }

    @Override
    public int getCount() { return items.size(); }

    @Override
    public Object getItem(int position) { return items.get(position); }

    @Override
    public long getItemId(int position) { return position; }

    /**
     * The label as shown: variables are replaced only on a live scene.
     */
    public final String getLabelText(int position) {
        String label = ((ElementItem) items.get(position)).getLabel();
        return mode == ElementMode.DisplayLive ? Element.resolveVars(context, label, vars) : label;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled view only when it is a TextView; anything else is replaced by a new
        // one.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        ElementItem item = (ElementItem) items.get(position);
        row.setText(getLabelText(position));
        // Example: a format with size 0 falls back to 18, and at scale 1.5 the row gets 27sp.
        int sp = format.isDefined() && format.getTextSize() > 0 ? format.getTextSize() : DEFAULT_TEXT_SP;
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) (sp * scale));
        if (format.isDefined()) row.setTextColor(format.getTextColor());
        Drawable icon = item.hasIcon() ? item.getIcon().getDrawable(context) : null;
        // Passing null when there is no icon clears any icon a recycled row still carries.
        row.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        if (dragHelper != null && mode == ElementMode.Build) dragHelper.attach(row, position);
        return row;
    }
}
