/*
 * Backs a list of toggleable items for DaySelect in one of three modes: 31 month days, 7 weekdays
 * or 12 months. One boolean per item tracks the selection. It is filled from a set of stored
 * values, and getSelection turns it back into such a set. getView shows each item's label with a
 * background for the selected or unselected state.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class DaySelectAdapter extends BaseAdapter {

  final DaySelect daySelect;
  // 0: days of month, 1: weekdays, 2: months
  int mode;
  int count;
  boolean[] selected;

  public DaySelectAdapter(DaySelect ds,int mode,Set selection) {
    super();
    this.daySelect=ds;
    this.mode=mode;

    if(mode==1) {
      count=7;
    } else if(mode==0) {
      count=31;
    } else {
      count=12;
    }
    
    selected=new boolean[count];

    if(selection!=null) {
      // prefill
      Iterator it = selection.iterator();
      while(it.hasNext()) {
        // For example, weekday 1, Sunday, sets position 0, and month 0 also sets position 0. A
        // value outside the mode's range throws ArrayIndexOutOfBoundsException.
        int value = (Integer)it.next();
        // months are stored zero-based, the rest one-based
        if(mode!=2) value--;
        selected[value]=true;
      }
    }

  }

  /**
   * Maps positions back to stored values, adding one except for months. The set is empty when
   * nothing is picked.
   */
  public final Set getSelection() {
    Set s=new HashSet();

    for(int i=0;i<count;i++) {
      if(selected[i] ) {
        if(mode==2)
          s.add(i);
        else
          s.add(i+1);
      }
    }
    // everything selected is returned as null
    if(s.size()==count) s=null;

    return s;
  }

  public final void toggle(int position) {
    selected[position]=!selected[position];
  }
  public final void setSelected(int pos,boolean val) {
    selected[pos] = val;
  }

  @Override
  public final int getCount() {
    return count;
  }

  @Override
  public final Object getItem(int position) {
    // Item and id are position+1 in every mode, months included.
    return new Integer(position+1);
  }

  @Override
  public final long getItemId(int position) {
    return position+1;
  }

  @Override
  public final View getView(int position,View convertView,ViewGroup parent) {
  
    View view = null;
    
    ViewHolder holder;

    if(convertView==null) {
      // Rows are reused through the ViewHolder tag, so the label and background are set again on
      // every call.
      view = daySelect.inflater.inflate(R.layout.dayselectitem,null);
      holder = new ViewHolder(this);
      holder.label = (TextView)view.findViewById(R.id.text);
      holder.root = view.findViewById(R.id.root);
      view.setTag(holder);
    } else {
      view = convertView;
      holder = (ViewHolder)view.getTag();
    }
     
    if(mode==1)
      holder.label.setText(DayCondition.weekdayNameIds[position]);
    else if (mode==0)
      holder.label.setText(Integer.toString(position+1));
    else {
      holder.label.setText(DayCondition.monthNameIds[position]);
     }

    holder.label.setBackgroundResource(AttrUtil.getSelectionBackground(daySelect,selected[position]));
    
    return view;
  }

}
