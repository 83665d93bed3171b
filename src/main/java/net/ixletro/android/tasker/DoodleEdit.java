/*
 * Builds its layout in code: a clear button above a DoodleView that takes all the remaining
 * height. A button click goes through DoodleEditClickListener to handleClick, which clears the
 * view and sends message 0 to DoodleEditHandler. Back saves a doodle that is not empty to the
 * cache directory and finishes with the file's path.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draws a doodle with the finger. The clear button empties it. Back returns the doodle as a PNG
 * file (result extra "path"); an empty doodle returns nothing.
 */
public class DoodleEdit extends MyActivity
{
	private static final String TAG = "DoodleEdit";

	DoodleView doodleView;
	private DoodleEditHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		handler = new DoodleEditHandler(this);
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		Button clear = new Button(this);
		clear.setId(R.id.doodle_clear);
		clear.setText(R.string.clear);
		clear.setOnClickListener(new DoodleEditClickListener(this));
		content.addView(clear);
		doodleView = new DoodleView(this);
		// Height 0 with weight 1 makes the view fill the space left below the button.
		content.addView(doodleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(content);
	}

	/** The clear button: empties the doodle and has it redrawn. */
	static void handleClick(DoodleEdit edit)
	{
		edit.doodleView.clear();
		edit.handler.sendEmptyMessage(0);
	}

	@Override
	public void onBackPressed()
	{
		// isEmpty stays true until a line is drawn, so a cleared doodle also ends with
		// RESULT_CANCELED.
		if (doodleView.isEmpty())
			setResult(RESULT_CANCELED);
		else
		{
			// The file name is always the same, so each save overwrites the previous doodle.
			File out = new File(getCacheDir(), "doodle.png");
			Bitmap b = doodleView.getBitmap();
			try (FileOutputStream fos = new FileOutputStream(out))
			{
				// PNG is lossless, so the quality value 100 has no effect.
				b.compress(Bitmap.CompressFormat.PNG, 100, fos);
				setResult(RESULT_OK, new Intent().putExtra("path", out.getPath()));
			}
			catch (IOException e)
			{
				Logger.error(TAG, "save: " + e.getMessage());
				setResult(RESULT_CANCELED);
			}
		}
		finish();
	}
}
