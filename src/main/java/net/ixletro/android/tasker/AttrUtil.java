/*
 * Maps appearance choices to resources: a selection flag picks one of two colour resources, and
 * theme attributes are resolved through the context's current theme into a resource id or a colour
 * value.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.util.TypedValue;

/**
 * Resources that depend on the look of the screen.
 */
public final class AttrUtil {

  private AttrUtil() {}

  public static int getSelectionBackground(Context context,boolean selected) {
    // This returns a colour resource id, not a colour value; the caller still has to resolve it.
    return selected ? R.color.selection_on : R.color.selection_off;
  }

  /**
   * The resource id a theme attribute (e.g. R.attr.iconAction) points at in the context's theme,
   * or 0 when the theme gives the attribute no resource.
   */
  public static int getResourceId(Context context,int attr) {
    TypedValue value=new TypedValue();
    // Passing true follows references to their final value, so an attribute that points at another
    // attribute still resolves.
    if(!context.getTheme().resolveAttribute(attr,value,true)) return 0;
    return value.resourceId;
  }

  /**
   * The colour a theme attribute (e.g. R.attr.colourRed) gives in the context's theme, whether the
   * theme names a colour resource or a literal colour; 0 (transparent) when it gives none.
   */
  public static int getColour(Context context,int attr) {
    TypedValue value=new TypedValue();
    if(!context.getTheme().resolveAttribute(attr,value,true)) return 0;
    // A literal colour has no resource id, and its ARGB value sits in data.
    return value.resourceId!=0 ? context.getResources().getColor(value.resourceId,context.getTheme()) : value.data;
  }
}
