/*
 * Reads the first clip item as text and writes plain-text clips through the system
 * ClipboardManager. Append reads the current text first and joins the new text to it.
 */
package net.ixletro.android.tasker;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Reads and writes the system clipboard.
 */
public final class ClipboardUtil {

  private ClipboardUtil() {}

  /**
   * The text of the first clip item, or null when the clipboard holds none.
   */
  public static String getText(Context context) {
    ClipboardManager cm=(ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
    if(cm==null || !cm.hasPrimaryClip()) return null;
    ClipData clip=cm.getPrimaryClip();
    if(clip==null || clip.getItemCount()==0) return null;
    // coerceToText turns non-text items into text too, so a URI or intent item still yields a
    // string.
    CharSequence text=clip.getItemAt(0).coerceToText(context);
    return (text==null) ? null : text.toString();
  }

  /**
   * Puts the text on the clipboard; with ClipFlags.Append it goes after the text there already.
   */
  public static void copy(Context context, String text, ClipFlags flags) {
    ClipboardManager cm=(ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
    if(cm==null) return;
    if(flags==ClipFlags.Append) {
      String old=getText(context);
      // Nothing separates the two texts: "ab" then "cd" gives "abcd". With an empty clipboard
      // Append acts like None.
      if(old!=null) text=old+text;
    }
    // The new clip replaces whatever was there, with the label "text".
    cm.setPrimaryClip(ClipData.newPlainText("text",text));
  }
}
