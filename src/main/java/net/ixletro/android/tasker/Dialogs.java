/*
 * Wraps an AlertDialog.Builder. create fills in the title, message and buttons, and show displays
 * the dialog unless its activity is finishing. The confirm and info helpers all go through create
 * with fixed OK and Cancel labels and dialog id 0, then show at once. All buttons share one
 * listener, which tells them apart by its which argument.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * The app's message and confirmation dialogs: a title, a text and up to three buttons, whose
 * clicks go to one DialogInterface.OnClickListener (which = BUTTON_POSITIVE, NEGATIVE or NEUTRAL).
 * Text and label ids are string numbers or R.string ids (ResourceStrings resolves both); -1 leaves
 * the part out.
 */
public final class Dialogs {

    private static final String TAG = "Dialogs";

    private final AlertDialog.Builder builder;

    /** The caller's number for this dialog, logged when it is shown. */
    private final int dialogId;

    /**
     * Private, so instances come only from create, which sets up the builder.
     */
    private Dialogs(Context context, int dialogId) {
        builder = new AlertDialog.Builder(context);
        this.dialogId = dialogId;
    }

    /**
     * A part whose id is -1, or null text, is left out, so all -1 ids and no text give a dialog
     * with no title, message or buttons. The same listener goes on every button. Android closes an
     * AlertDialog on any button click, with or without a listener.
     */
    public static Dialogs create(Context context, DialogInterface.OnClickListener listener, int titleId, String text,
            int positiveId, int negativeId, int neutralId, int dialogId) {
        Dialogs d = new Dialogs(context, dialogId);
        if (titleId != -1)
            d.builder.setTitle(ResourceStrings.get(context, titleId));
        if (text != null)
            d.builder.setMessage(text);
        if (positiveId != -1)
            d.builder.setPositiveButton(ResourceStrings.get(context, positiveId), listener);
        if (negativeId != -1)
            d.builder.setNegativeButton(ResourceStrings.get(context, negativeId), listener);
        if (neutralId != -1)
            d.builder.setNeutralButton(ResourceStrings.get(context, neutralId), listener);
        return d;
    }

    /** Asks to confirm the text of string textId with OK and Cancel. */
    public static void confirm(Context context, DialogInterface.OnClickListener listener, int textId) {
        // The text is resolved here, so confirmText always receives a plain string.
        confirmText(context, listener, ResourceStrings.get(context, textId));
    }

    public static void confirmText(Context context, DialogInterface.OnClickListener listener, String text) {
        confirmWithTitle(context, listener, -1, text);
    }

    public static void confirmWithTitle(Context context, DialogInterface.OnClickListener listener, int titleId, String text) {
        // Cancel reaches the same listener as BUTTON_NEGATIVE. Dialog id 0 only appears in the
        // log.
        create(context, listener, titleId, text, android.R.string.ok, android.R.string.cancel, -1, 0).show(context);
    }

    /** Informs: title string titleId, text string textId, an OK button. */
    public static void showInfo(Context context, int titleId, int textId) {
        showTextInfo(context, titleId, ResourceStrings.get(context, textId), null);
    }

    /** Informs with the given text; the listener (may be null) hears the OK. */
    public static void showTextInfo(Context context, int titleId, String text, DialogInterface.OnClickListener listener) {
        // Only a positive button is added. With a null listener, OK just closes the dialog.
        create(context, listener, titleId, text, android.R.string.ok, -1, -1, 0).show(context);
    }

    /**
     * The plug-in a condition or event comes from is not installed, so its editor can't open: says
     * so with the context's name. Main passes 1 and 2 for the last two numbers, which only go to
     * the log.
     */
    public static void showPluginMissing(Context context, PluginEvent condition, int first, int second) {
        Logger.warn(TAG, "plugin missing for context type " + condition.getType() + " (" + first + "," + second + ")");
        // A named condition shows its name; otherwise its description, built from the resources,
        // is shown.
        String name = condition.hasName() ? condition.getName() : condition.describe(context.getResources());
        showTextInfo(context, -1, context.getString(R.string.plugin_missing, name), null);
    }

    /** Puts a view (an entry field, for example) under the text. */
    final Dialogs setView(View view) {
        // Returns this, so the call can be chained before show.
        builder.setView(view);
        return this;
    }

    /** Shows the dialog, unless the activity it belongs to is going away. */
    public final void show(Context context) {
        // The platform refuses to show a dialog for an activity that is going away, so the dialog
        // is skipped and only logged.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            Logger.debug(TAG, "not showing dialog " + dialogId + ": activity finishing");
            return;
        }
        builder.show();
    }
}
