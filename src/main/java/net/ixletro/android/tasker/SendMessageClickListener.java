/*
 * Posts empty message 1 to the owning PickerDialog's handler, whichever dialog button was pressed.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;

final class SendMessageClickListener implements DialogInterface.OnClickListener {
  final PickerDialog owner;
  SendMessageClickListener(PickerDialog pd) {
    owner=pd;
  }
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    owner.handler.sendEmptyMessage(1);
  }
  
}
