package net.ixletro.android.tasker;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

/**
 * Widget upkeep for the monitor: the variables widget labels show (so they are kept up to date)
 * and redrawing the app's widgets after the storage or screen changed.
 */
final class TaskerAppWidgetConfigure {

	private TaskerAppWidgetConfigure() {
	}

	/** Names of the variables the widgets show. Widget labels hold no variables yet. */
	static Set collectVars(Context context, boolean enabledOnly) {
		return new HashSet();
	}

	/** Rebuilds every widget of the app, for example after its storage was mounted again. */
	static void rebuildWidgets(Context context) {
		update(context);
	}

	/** Redraws every widget of the app with current values. */
	static void refreshWidgets(Context context) {
		update(context);
	}

	private static void update(Context context) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		if (manager == null)
			return;
		ComponentName provider = new ComponentName(context, TaskerAppWidgetProvider.class);
		int[] ids = manager.getAppWidgetIds(provider);
		if (ids == null || ids.length == 0)
			return;
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.setComponent(provider);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		context.sendBroadcast(intent);
	}
}
