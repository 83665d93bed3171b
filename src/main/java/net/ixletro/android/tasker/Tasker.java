/*
 * A trampoline activity: onCreate starts Main, found by class name in this class's package, and
 * then finishes so that it stays out of the back stack.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The app's launcher entry (also what the monitor's notification opens): it opens the main
 * screen and closes.
 */
public class Tasker extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent main = new Intent();
		main.setClassName(this, Tasker.class.getPackage().getName() + ".Main");
		startActivity(main);
		finish();
	}
}
