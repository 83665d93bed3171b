/*
 * Pairs an EventKind with a plug-in code so that log lines can name the answer's source.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

/**
 * Which plug-in an answer came from: its kind and code, for the monitor's log.
 */
public class PluginInfo
{
	private final EventKind kind;
	private final int code;

	public PluginInfo(EventKind kind, int code)
	{
		this.kind = kind;
		this.code = code;
	}

	/**
	 * The kind and code, such as "Event 10042"; the plug-in's own label is logged beside it.
	 */
	public String getLabel(Resources res)
	{
		// Uses the enum's toString, so Condition with code 5 gives "Condition 5".
		return kind + " " + code;
	}
}
