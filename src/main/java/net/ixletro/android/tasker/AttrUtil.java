package net.ixletro.android.tasker;

import android.content.Context;

/**
 * Resources that depend on the look of the screen.
 */
public final class AttrUtil {

  private AttrUtil() {}

  public static int getSelectionBackground(Context context,boolean selected) {
    return selected ? R.color.selection_on : R.color.selection_off;
  }
}
