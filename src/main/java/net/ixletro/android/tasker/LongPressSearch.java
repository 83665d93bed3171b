/*
 * Activity with no screen of its own: it forwards the intent that started it to MonitorService as
 * a system event and finishes at once.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.os.Bundle;

/**
 * Handler of the long press of the search button, enabled while a profile uses that event
 * (216): it passes the press to the monitor as a system event and closes.
 */
public class LongPressSearch extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MonitorService.sendSystemEvent(this, getIntent(), -1);
		finish();
	}
}
