/*
 * Boots the app's launcher activity under Robolectric and reports what its main screen shows.
 * start() builds Main from the package's launch intent, advances the main looper two simulated
 * seconds, then prints the project tabs, each action-bar tab with the rows of its adapter, and the
 * visible bottom buttons. It then measures, lays out and draws the decor view into a PNG. main()
 * runs the same test through JUnitCore so it can start as a plain program, exiting 0 on success
 * and 1 otherwise; texts() flattens one row view into a line.
 */
package net.ixletro.android.tasker;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does (its launcher intent, the full activity lifecycle, the main looper
 * run idle) under Robolectric, prints what the main screen shows and writes the window to
 * target/main-screen.png. Run with: mvn -q test -Dtest=StartMain (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartMain {

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(StartMain.class).wasSuccessful() ? 0 : 1);
	}

	/** The texts a list row shows, joined; a switch shows as on/off. */
	private static String texts(View v) {
		// Checked before TextView because a Switch is itself a TextView, whose label would
		// otherwise be printed instead of its state.
		if (v instanceof android.widget.Switch)
			return ((android.widget.Switch) v).isChecked() ? "(on)" : "(off)";
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		// Any other view is taken as a ViewGroup; child texts are joined by single spaces, so a
		// row holding "Alarm" and a checked switch gives "Alarm (on)".
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			sb.append(sb.length() == 0 ? "" : " ").append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	@Test
	public void start() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// The launcher's own intent, so Main starts with the main action and launcher category as
		// on a device.
		Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
		// setup() drives create, start, post-create, resume and making the window visible, in that
		// order.
		Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
		// two seconds pass: the start-up work (licence state) and the first list refresh run
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

		System.out.println("Started " + launch.getComponent().getClassName());
		StringBuilder tabs = new StringBuilder();
		for (int i = 0; i < main.projectTabs.count(); i++)
			tabs.append(i == main.projectTabs.currentIndex() ? " [" : " ").append(main.data.getProject(i, "start").getName())
					.append(i == main.projectTabs.currentIndex() ? "]" : "");
		System.out.println("Project tabs:" + tabs + (main.projectTabHost.getVisibility() == View.VISIBLE ? "" : " (bar hidden)"));
		ActionBar bar = main.getActionBar();
		for (int i = 0; i < bar.getTabCount(); i++) {
			// Action-bar tabs are matched by position to these four adapters, in this fixed order.
			ListAdapter a = new ListAdapter[] { main.profileAdapter, main.taskAdapter, main.sceneAdapter, main.variableAdapter }[i];
			System.out.println((i == bar.getSelectedNavigationIndex() ? "* " : "  ") + bar.getTabAt(i).getText() + ": " + a.getCount() + " entries");
			for (int j = 0; j < a.getCount(); j++)
				System.out.println("      " + texts(a.getView(j, null, null)));
		}
		StringBuilder buttons = new StringBuilder();
		for (int id : new int[] { R.id.button_bottom_left, R.id.button_tools_toggle, R.id.button_add, R.id.button_bottom_right }) {
			ImageView b = (ImageView) main.findViewById(id);
			if (b.getVisibility() == View.VISIBLE)
				buttons.append(" [").append(b.getContentDescription() != null ? b.getContentDescription() : main.getResources().getResourceEntryName(id)).append(']');
		}
		System.out.println("Buttons:" + buttons);

		View root = main.getWindow().getDecorView();
		int w = main.getResources().getDisplayMetrics().widthPixels, h = main.getResources().getDisplayMetrics().heightPixels;
		// The window is measured and laid out to the display size before drawing; with
		// w360dp-h640dp at xhdpi (2x) that is 720x1280 pixels.
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File out = new File("target/main-screen.png");
		// Creates target/ so the write works even before the build has made it.
		out.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(out);
		try {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} finally {
			fos.close();
		}
		System.out.println("Screen written to " + out.getPath() + " (" + w + "x" + h + ")");
	}
}
