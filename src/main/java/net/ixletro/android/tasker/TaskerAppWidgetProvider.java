/*
 * Drives the home-screen widgets that run tasks. Each widget id maps to a task name kept in the
 * app's preferences under TASK_PREFIX. draw builds a widget's views from that name, and a tap
 * comes back to onReceive as ACTION_RUN_TASK carrying the widget id. onReceive looks the name up
 * again and hands a copy of the task to ExecuteService. onEnabled and onDisabled keep a static
 * flag readable through hasWidgets, and onDeleted drops the name entries of removed widgets.
 */
package net.ixletro.android.tasker;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

/**
 * The app's home-screen task widget: each widget shows its task's label and icon, and a tap runs
 * the task. It notes whether any of its widgets exist.
 */
public class TaskerAppWidgetProvider extends AppWidgetProvider {

	/** Prefix of the preference holding the name of the task a widget runs, by widget id. */
	static final String TASK_PREFIX = "wtask:";

	/** The broadcast a widget's tap sends here: run the task of the widget with EXTRA_APPWIDGET_ID. */
	static final String ACTION_RUN_TASK = "net.ixletro.android.tasker.WIDGET_RUN_TASK";

	/**
	 * Volatile, so a read through hasWidgets from any thread sees the value the latest enable or
	 * disable callback wrote.
	 */
	private static volatile boolean haveWidgets = false;

	static boolean hasWidgets() {
		return haveWidgets;
	}

	@Override
	public void onEnabled(Context context) {
		haveWidgets = true;
	}

	@Override
	public void onDisabled(Context context) {
		haveWidgets = false;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
		// A widget with no task name yet is skipped inside draw, so the whole id list can be
		// passed through.
		for (int id : ids)
			draw(context, manager, id);
	}

	@Override
	public void onDeleted(Context context, int[] ids) {
		// One editor removes every deleted id, and they are all written together.
		SharedPreferences.Editor edit = AppUtil.getPrefs(context).edit();
		for (int id : ids)
			edit.remove(TASK_PREFIX + id);
		// commit writes synchronously, so the entries are gone before this method returns.
		edit.commit();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other broadcast, including the framework's own widget updates and deletions, goes to
		// the base class, which dispatches onUpdate, onDeleted and the other callbacks.
		if (!ACTION_RUN_TASK.equals(intent.getAction())) {
			super.onReceive(context, intent);
			return;
		}
		// A missing widget id reads as -1 and looks up TASK_PREFIX + "-1". With no such entry the
		// name stays null and the task lookup is skipped.
		String name = AppUtil.getPrefs(context).getString(TASK_PREFIX + intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1), null);
		BundleVarStore task = name == null ? null : ContextStore.get(context).getTaskByName(name);
		// When no task has that name, only a warning is logged and nothing runs.
		if (task == null)
			Logger.warn("Widget", "no task " + name);
		else
			ExecuteService.runTask(context, task.copy(), 0, -1, -1, null, null);
	}

	/**
	 * Draws the widget with its task's label (the one Set Widget Label gave, its variables
	 * replaced, else the task's name) and icon; a tap runs the task. A widget with no task yet
	 * is left as it is.
	 */
	static void draw(Context context, AppWidgetManager manager, int id) {
		SharedPreferences prefs = AppUtil.getPrefs(context);
		String name = prefs.getString(TASK_PREFIX + id, null);
		// A widget whose task has not been chosen yet keeps whatever views it already had.
		if (name == null)
			return;
		String label = prefs.getString(TaskerActions.WIDGET_LABEL_PREFIX + name, null);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.task_widget);
		views.setTextViewText(R.id.widget_label, label == null ? name : TaskerVariables.replaceVars(context, label, false, null));
		ImageRef icon = ContextStore.get(context).getTaskIcon(name);
		// A file icon is decoded from its path. If decoding fails, or the icon is a drawable, its
		// name is looked up as a drawable resource, and with no match (res 0) the default task
		// icon is shown.
		Bitmap file = icon.isFile() ? BitmapFactory.decodeFile(icon.getName()) : null;
		int res = icon.isEmpty() ? 0 : context.getResources().getIdentifier(icon.getName(), "drawable", context.getPackageName());
		if (file != null)
			views.setImageViewBitmap(R.id.widget_icon, file);
		else
			views.setImageViewResource(R.id.widget_icon, res != 0 ? res : R.drawable.icon_task);
		// The explicit component sends the tap only to this provider, and the widget id in the
		// extra tells onReceive which task to run.
		Intent run = new Intent(ACTION_RUN_TASK).setComponent(new ComponentName(context, TaskerAppWidgetProvider.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// The widget id is the request code, so each widget gets its own PendingIntent. With one
		// shared request code, FLAG_UPDATE_CURRENT would overwrite every widget's extra with the
		// last widget's id.
		views.setOnClickPendingIntent(R.id.widget_root,
				PendingIntent.getBroadcast(context, id, run, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		manager.updateAppWidget(id, views);
	}
}
