/*
 * Caches the label and root views of one DaySelectAdapter row.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.widget.TextView;

final class ViewHolder {
  TextView label;
  View root;
  final DaySelectAdapter adapter;
   
  ViewHolder(DaySelectAdapter a) {
    adapter=a;
  }
}
