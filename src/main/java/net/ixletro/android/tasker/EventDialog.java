/*
 * One ListView serves both levels: showCategories and showEvents each rebuild its adapter, title
 * and choice mode. The showingEvents flag decides whether a click opens a category or ends the
 * dialog with an event code. The constructor loads the event names and starts on the categories,
 * so setCurrent must be called before the events are shown for its entry to be checked. Only a
 * click in the event list sets the result; back, cancel or a touch outside leave it at -1.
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
 * Chooses an event type: first its category, then the event in it. getResult gives the chosen
 * code after the dialog is dismissed, or -1 when none was chosen. Back in the event list returns
 * to the categories.
 */
public class EventDialog extends Dialog implements AdapterView.OnItemClickListener
{
	private final ListView list;
	/**
	 * Event codes of the rows shown, in row order; hidden events are left out, so a row position
	 * maps straight to a code.
	 */
	private final List<Integer> codes = new ArrayList<Integer>();
	/**
	 * Category codes of the rows in the category list, in row order.
	 */
	private final List<Integer> categoryCodes = new ArrayList<Integer>();
	private int current = -1;
	private int category = -1;
	private boolean showingEvents = false;
	private int result = -1;

	public EventDialog(Context context)
	{
		super(context);
		EventSpecs.loadEventNames(context);
		list = new ListView(context);
		list.setOnItemClickListener(this);
		setContentView(list);
		setCanceledOnTouchOutside(true);
		showCategories();
	}

	/** The code being edited; its entry is checked in its category's list. */
	public void setCurrent(int code)
	{
		current = code;
	}

	/** A first choice (no event yet): start from the categories. */
	public void setInitial(boolean initial)
	{
		if (initial)
			showCategories();
	}

	/** Starts in categoryCode's events, or in the category list when showList is set. */
	public void setCategory(boolean showList, int categoryCode)
	{
		// An unknown category code falls back to the category list.
		if (showList || EventSpecs.getCategoryIndex(categoryCode) == -1)
			showCategories();
		else
			showEvents(categoryCode);
	}

	public int getResult()
	{
		return result;
	}

	private void showCategories()
	{
		showingEvents = false;
		categoryCodes.clear();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i <= EventSpecs.getLastCategoryIndex(); i++)
		{
			int cat = EventSpecs.getCategoryCodeAt(i);
			// Category 999 and categories with no events get no row.
			if (cat == 999 || EventSpecs.getEventCount(i) == 0)
				continue;
			categoryCodes.add(cat);
			names.add(EventSpecs.getCategoryName(getContext().getResources(), cat));
		}
		setTitle(ResourceStrings.get(getContext(), 1292));
		list.setChoiceMode(ListView.CHOICE_MODE_NONE);
		list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names));
	}

	private void showEvents(int categoryCode)
	{
		showingEvents = true;
		category = categoryCode;
		codes.clear();
		List<String> names = new ArrayList<String>();
		int catIndex = EventSpecs.getCategoryIndex(categoryCode);
		int checked = -1;
		for (int i = 0; i < EventSpecs.getEventCount(catIndex); i++)
		{
			int code = EventSpecs.getEventCodeByIndex(catIndex, i);
			if (EventSpecs.isHiddenEvent(code))
				continue;
			if (code == current)
				checked = codes.size();
			codes.add(code);
			names.add(EventSpecs.getEventLabel(code));
		}
		setTitle(EventSpecs.getCategoryName(getContext().getResources(), categoryCode));
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice, names));
		if (checked != -1)
			list.setItemChecked(checked, true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (showingEvents)
		{
			result = codes.get(position);
			dismiss();
		}
		else
			showEvents(categoryCodes.get(position));
	}

	@Override
	public void onBackPressed()
	{
		if (showingEvents)
			showCategories();
		else
			super.onBackPressed();
	}
}
