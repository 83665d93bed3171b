/*
 * Shows the pressed view's content description as a short toast. The long press is consumed only
 * when there is a description to show.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.widget.Toast;

/** Long press on one of Main's image buttons: names the button's job in a short message. */
final class ButtonLongClickListener implements View.OnLongClickListener {
    final Main main;

    ButtonLongClickListener(Main main) {
        this.main = main;
    }

    @Override
    public final boolean onLongClick(View v) {
        CharSequence label = v.getContentDescription();
        // Returning false leaves the long press unhandled, so the view's own long-press handling
        // still runs.
        if (label == null || label.length() == 0)
            return false;
        Toast.makeText(main, label, Toast.LENGTH_SHORT).show();
        return true;
    }
}
