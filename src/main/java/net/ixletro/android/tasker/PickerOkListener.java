/*
 * Confirms a picker dialog. It reads the first four number pickers and the enabled switch into a
 * PickerValue and passes it to PickerDialog.applyPick with 0. The pickers array must hold at least
 * four entries.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;
import android.widget.NumberPicker;
import android.widget.Switch;

final class PickerOkListener implements DialogInterface.OnClickListener {
  final PickerDialog owner;
  final NumberPicker[] pickers;
  final Switch enabledSwitch;

  PickerOkListener(PickerDialog pickerDialog,NumberPicker[] pickerViews,Switch swtch) {
    owner=pickerDialog;
    pickers=pickerViews;
    enabledSwitch=swtch;
  }

  @Override
  public final void onClick(DialogInterface dialog,int which) {
    PickerValue pv=new PickerValue(pickers[0].getValue(),pickers[1].getValue(),pickers[2].getValue(),
                                   pickers[3].getValue(),enabledSwitch.isChecked());
    PickerDialog.applyPick(owner,0,pv);
  }
  
}
