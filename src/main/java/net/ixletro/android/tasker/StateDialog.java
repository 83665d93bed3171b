/*
 * One ListView serves both levels. showGroups and showStates swap its adapter and title and set
 * showingStates, which decides what a click and Back do. A click on a group shows its states, and
 * a click on a state stores its code in result and dismisses the dialog. Cancelling leaves result
 * at -1.
 */
package net.ixletro.android.tasker;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses a state type: first its group (StateTable's groups), then the state in it. getResult
 * gives the chosen code after the dialog is dismissed, or -1 when none was chosen. Back in the
 * state list returns to the groups.
 */
public class StateDialog extends Dialog implements AdapterView.OnItemClickListener
{
	private final ListView list;
	/**
	 * Codes of the rows shown in the state list, in row order, so a row position maps straight to
	 * its code.
	 */
	private final List<Integer> codes = new ArrayList<Integer>();
	private boolean showingStates = false;
	private int result = -1;

	public StateDialog(Context context)
	{
		super(context);
		list = new ListView(context);
		list.setOnItemClickListener(this);
		setContentView(list);
		setCanceledOnTouchOutside(true);
		showGroups();
	}

	public int getResult()
	{
		return result;
	}

	private void showGroups()
	{
		showingStates = false;
		List<String> names = new ArrayList<String>();
		// Every group is listed, so a row position equals the group's StateTable index, which
		// showStates relies on.
		for (int i = 0; i < StateTable.getCount(); i++)
			names.add(StateTable.getLabel(getContext().getResources(), StateTable.getIdAt(i)));
		setTitle(ResourceStrings.get(getContext(), R.string.select_state));
		list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names));
	}

	// the group's states this device offers
	private void showStates(int groupIndex)
	{
		showingStates = true;
		codes.clear();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < StateTable.getValueCount(groupIndex); i++)
		{
			int code = StateTable.getValueAt(groupIndex, i);
			// States this device lacks get no row, so row positions differ from StateTable's value
			// indices; codes keeps the link between them.
			if (!StateTable.isAvailable(code))
				continue;
			codes.add(code);
			names.add(StateTable.getNameFor(code));
		}
		setTitle(StateTable.getLabel(getContext().getResources(), StateTable.getIdAt(groupIndex)));
		list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (showingStates)
		{
			result = codes.get(position);
			dismiss();
		}
		else
			showStates(position);
	}

	@Override
	public void onBackPressed()
	{
		if (showingStates)
			showGroups();
		else
			super.onBackPressed();
	}
}
