package net.ixletro.android.tasker;

import android.appwidget.AppWidgetProvider;
import android.content.Context;

/** The app's home-screen widget provider; it notes whether any of its widgets exist. */
public class TaskerAppWidgetProvider extends AppWidgetProvider {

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
}
