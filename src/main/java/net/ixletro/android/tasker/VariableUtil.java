/*
 * Static helper class with a private constructor and one int flag switch.
 */
package net.ixletro.android.tasker;

/**
 * Helpers for argument values.
 */
public final class VariableUtil
{
	private VariableUtil() {}

	/** Switches an on/off value: 0 gives 1, anything else 0. */
	public static int toggle(int value)
	{
		return value == 0 ? 1 : 0;
	}
}
