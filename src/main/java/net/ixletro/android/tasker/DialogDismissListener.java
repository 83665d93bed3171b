package net.ixletro.android.tasker;

import android.content.DialogInterface;
import android.view.View;

final class DialogDismissListener implements DialogInterface.OnDismissListener {
    final StateEdit editor;
    final View view;
    final StateDialog dialog;

    DialogDismissListener(final StateEdit edit, final View view, final StateDialog dialog) {
        editor = edit;
        this.view = view;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // The view is made visible again before the result is applied. eventDialog is cleared
        // last, so the editor counts the dialog as open until its result has been handled.
        view.setVisibility(View.VISIBLE);
        editor.selectStateType(this.dialog.getResult());
        editor.eventDialog = null;
    }
}
