/*
 * Finishes in onCreate right after the superclass call, so no content view is ever set. Being
 * launched is its only effect, and the activity ends at once.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.os.Bundle;

/**
 * Placeholder handler of the system's desk dock home intent. The monitor enables it only while a
 * profile's dock state asks for desk docks, so that docking there is reported; it shows nothing
 * and closes at once.
 */
public class DockActivityDesk extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
