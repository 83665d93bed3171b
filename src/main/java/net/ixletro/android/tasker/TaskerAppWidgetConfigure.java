/*
 * As an activity it first sets a cancelled result, then lists task names alphabetically. On a tap
 * it stores the name under TASK_PREFIX plus the widget id, draws that widget and returns
 * RESULT_OK. The static helpers find the app's widget ids through AppWidgetManager. collectVars
 * follows each widget's task name to its label preference, and rebuild and refresh both send one
 * update broadcast naming every id.
 */
package net.ixletro.android.tasker;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

/**
 * The task widget's configuration screen, which the launcher starts for a new widget with its id:
 * it lists the named tasks, and the one tapped becomes the widget's task. Also the widget upkeep
 * for the monitor: the variables widget labels show (so they are kept up to date) and redrawing
 * the app's widgets after the storage or screen changed.
 */
public class TaskerAppWidgetConfigure extends MyActivity implements AdapterView.OnItemClickListener {

	private int widgetId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to INVALID_APPWIDGET_ID when the launcher passes none.
		widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// leaving without a choice drops the new widget
		setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		ContextStore data = ContextStore.get(this);
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		list.setAdapter(new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_1,
				data.getTaskNames(data.getTasksSorted(-2, TaskSort.Alpha))));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The stored task name ties the widget to its task, and it is also the key for that task's
		// label preference.
		AppUtil.getPrefs(this).edit().putString(TaskerAppWidgetProvider.TASK_PREFIX + widgetId,
				(String) parent.getItemAtPosition(position)).commit();
		// The widget is drawn here, before the OK result confirms it.
		TaskerAppWidgetProvider.draw(this, AppWidgetManager.getInstance(this), widgetId);
		setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		finish();
	}

	/** Names of the variables that the labels of the widgets on the home screen refer to. */
	static Set collectVars(Context context, boolean enabledOnly) {
		Set names = new HashSet();
		SharedPreferences prefs = AppUtil.getPrefs(context);
		// Each widget's task name leads to that task's label, which is scanned for variable names;
		// a widget without a task or a label adds nothing.
		for (int id : widgetIds(context)) {
			String task = prefs.getString(TaskerAppWidgetProvider.TASK_PREFIX + id, null);
			String label = task == null ? null : prefs.getString(TaskerActions.WIDGET_LABEL_PREFIX + task, null);
			if (label != null)
				TaskerVariables.collectVars(label, names, false, true);
		}
		return names;
	}

	/** Rebuilds every widget of the app, for example after its storage was mounted again. */
	static void rebuildWidgets(Context context) {
		update(context);
	}

	/** Redraws every widget of the app with current values. */
	static void refreshWidgets(Context context) {
		update(context);
	}

	private static int[] widgetIds(Context context) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// No manager or no ids gives an empty array, so callers can loop without null checks.
		int[] ids = manager == null ? null : manager.getAppWidgetIds(new ComponentName(context, TaskerAppWidgetProvider.class));
		return ids == null ? new int[0] : ids;
	}

	private static void update(Context context) {
		int[] ids = widgetIds(context);
		// Nothing is broadcast when the app has no widgets.
		if (ids.length == 0)
			return;
		// One explicit broadcast to the provider, carrying all the ids, updates every widget
		// together.
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.setComponent(new ComponentName(context, TaskerAppWidgetProvider.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		context.sendBroadcast(intent);
	}
}
