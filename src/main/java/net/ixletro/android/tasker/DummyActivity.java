package net.ixletro.android.tasker;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by the monitor when the app's task is removed from recents, so the app's process is
 * active again and the monitor keeps running; it shows nothing and closes at once.
 */
public class DummyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
