/*
 * Builds the ListView for one page in code and hands it to Main for setup, adapter, selection
 * listener, touch and drag handling. It then registers the list with the pager adapter under its
 * page index, so Main can reach it later.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * One page of the main screen: the list of one EntityType (argument "type"), backed by the main
 * screen's adapter for that type.
 */
public class EntityListFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Main main = (Main) getActivity();
		EntityType type = EntityType.valueOf(getArguments().getString("type"));
		ListView lv = new ListView(main);
		// A generated id keeps each page's list distinct among the activity's views.
		lv.setId(View.generateViewId());
		main.setupList(type, lv);
		lv.setAdapter(adapterFor(main, type));
		// long presses select rows (the action mode), rows can be dragged to reorder or refile
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		switch (type) {
		case Profile: main.setProfileChoiceListener(lv); break;
		case Task: main.setTaskChoiceListener(lv); break;
		case Scene: main.setSceneChoiceListener(lv); break;
		default: main.setVariableChoiceListener(lv); break;
		}
		main.setTouchListener(lv);
		main.setDragListener(lv);
		// When the "page" argument is missing, the type's ordinal is used, which matches
		// EntityType's page order.
		main.getPagerAdapter().setList(getArguments().getInt("page", type.ordinal()), lv);
		return lv;
	}

	private static ListAdapter adapterFor(Main main, EntityType type) {
		switch (type) {
		case Profile: return main.profileAdapter;
		case Task: return main.taskAdapter;
		case Scene: return main.sceneAdapter;
		// Variable, and any other type, uses the variables adapter.
		default: return main.variableAdapter;
		}
	}
}
