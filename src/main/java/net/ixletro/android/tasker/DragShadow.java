/*
 * Uses the default shadow drawing, which is the given view's own look.
 */
package net.ixletro.android.tasker;

import android.view.View;

/**
 * The shadow of a list row being dragged: the row itself.
 */
public class DragShadow extends View.DragShadowBuilder {
	public DragShadow(View v) { super(v); }
}
