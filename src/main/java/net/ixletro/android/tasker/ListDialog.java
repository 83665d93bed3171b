/*
 * Wraps an AlertDialog.Builder to show a list of labels with a cancel button. The title is set at
 * creation, setItems collects the labels, and prepare turns them into the dialog. show prepares on
 * demand before displaying.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog that offers a list of labels: clicking one tells the listener its index (which) and
 * closes the dialog. Built in steps: create, setItems, prepare, show.
 */
public final class ListDialog {

    private final AlertDialog.Builder builder;
    private final DialogInterface.OnClickListener listener;
    private String[] items = new String[0];
    private AlertDialog dialog;

    private ListDialog(Context context, DialogInterface.OnClickListener listener, int titleId) {
        builder = new AlertDialog.Builder(context);
        this.listener = listener;
        // A title id of -1 means the dialog has no title.
        if (titleId != -1)
            builder.setTitle(ResourceStrings.get(context, titleId));
    }

    public static ListDialog create(Context context, DialogInterface.OnClickListener listener, int titleId) {
        return new ListDialog(context, listener, titleId);
    }

    public final ListDialog setItems(String[] labels) {
        items = labels;
        return this;
    }

    /** Builds the dialog from the items set so far. */
    public final ListDialog prepare() {
        // The dialog is built here, so labels set after prepare are not shown unless prepare is
        // called again.
        builder.setItems(items, listener);
        builder.setNegativeButton(android.R.string.cancel, null);
        dialog = builder.create();
        return this;
    }

    public final void show(Context context) {
        if (dialog == null)
            prepare();
        // Showing is skipped when the context is an activity that is finishing. Any other context
        // always shows the dialog.
        if (!(context instanceof Activity && ((Activity) context).isFinishing()))
            dialog.show();
    }
}
