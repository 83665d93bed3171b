/*
 * Edits a DayCondition through three grids. onCreate reads the condition from the intent extra
 * that makeIntent wrote and gives its month days, weekdays and months to one DaySelectAdapter
 * each. Every tap toggles an item in that grid's adapter. The accept button builds a new condition
 * from the three selections and returns its state; cancel returns only a cancel result.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * Picks the month days, weekdays and months of a Day context. The result extra "context" holds the
 * chosen DayCondition's state.
 */
public class DaySelect extends Activity {

  static final String EXTRA_CONTEXT="context";

  LayoutInflater inflater;

  private DaySelectAdapter monthDays;
  private DaySelectAdapter weekdays;
  private DaySelectAdapter months;

  public static Intent makeIntent(DayCondition condition) {
    Intent intent=new Intent();
    // Targets the activity by class name inside the package of the app's R class.
    intent.setClassName(R.class.getPackage().getName(),DaySelect.class.getName());
    // With no condition the extra is left out, and the screen starts from an empty DayCondition.
    if(condition!=null)
      intent.putExtra(EXTRA_CONTEXT,condition.serialize(0).toBundle());
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    inflater=getLayoutInflater();
    setContentView(R.layout.dayselect);

    Bundle state=getIntent().getBundleExtra(EXTRA_CONTEXT);
    DayCondition condition=state==null ? new DayCondition() : new DayCondition(new ElementState(state));

    // The second adapter argument, 0, 1 or 2, tells the three grids apart; each adapter starts
    // with the condition's current selection.
    monthDays=bindGrid(R.id.monthdays,new DaySelectAdapter(this,0,condition.getMonthDays()));
    weekdays=bindGrid(R.id.weekdays,new DaySelectAdapter(this,1,condition.getWeekdays()));
    months=bindGrid(R.id.months,new DaySelectAdapter(this,2,condition.getMonths()));

    findViewById(R.id.button_accept).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { accept(); }
    });
    findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
      }
    });
  }

  private DaySelectAdapter bindGrid(int id,final DaySelectAdapter adapter) {
    GridView grid=(GridView)findViewById(id);
    grid.setAdapter(adapter);
    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView parent,View view,int position,long itemId) {
        // Toggling changes only the adapter's data, so notifyDataSetChanged is needed for the grid
        // to redraw the item.
        adapter.toggle(position);
        adapter.notifyDataSetChanged();
      }
    });
    return adapter;
  }

  private void accept() {
    // A fresh condition, so only the three selections are returned; setDays takes them in the
    // order months, weekdays, month days, not in grid order.
    DayCondition condition=new DayCondition();
    condition.setDays(months.getSelection(),weekdays.getSelection(),monthDays.getSelection());
    setResult(RESULT_OK,new Intent().putExtra(EXTRA_CONTEXT,condition.serialize(0).toBundle()));
    finish();
  }
}
