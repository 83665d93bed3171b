/*
 * Collects touch points into one Path and draws it as black 6-pixel strokes on white. Down starts
 * a new subpath, while move and up extend it and mark the doodle as not empty. clear resets the
 * path but leaves the repaint to redraw.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/** A surface the finger draws lines on (DoodleEdit's). */
public class DoodleView extends View
{
	private final Path path = new Path();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean empty = true;

	public DoodleView(Context context)
	{
		super(context);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6f);
		setBackgroundColor(Color.WHITE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// A tap with no move only moves the pen, so it leaves the doodle empty.
		if (e.getAction() == MotionEvent.ACTION_DOWN)
			path.moveTo(e.getX(), e.getY());
		else if (e.getAction() == MotionEvent.ACTION_MOVE || e.getAction() == MotionEvent.ACTION_UP)
		{
			path.lineTo(e.getX(), e.getY());
			empty = false;
		}
		else
			return false;
		redraw();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		canvas.drawPath(path, paint);
	}

	/** Draws the lines again. */
	public void redraw()
	{
		invalidate();
	}

	/** Removes all lines (redraw shows it). */
	public void clear()
	{
		path.reset();
		empty = true;
	}

	public boolean isEmpty()
	{
		return empty;
	}

	/** The doodle as a bitmap of the view's size. */
	public Bitmap getBitmap()
	{
		// Sizes below 1 become 1, because createBitmap rejects a zero width or height, as a view
		// has before layout.
		Bitmap b = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
		// draw paints the background as well as the path, so the bitmap has the white background.
		draw(new Canvas(b));
		return b;
	}
}
