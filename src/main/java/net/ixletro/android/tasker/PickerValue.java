/*
 * Immutable result of a PickerDialog: four ints kept in an array, plus a boolean.
 */
package net.ixletro.android.tasker;

/**
 * What a PickerDialog returns: the values of its four number pickers, in order, and whether its
 * switch is on.
 */
public final class PickerValue
{
	private final int[] values;
	private final boolean enabled;

	public PickerValue(int first, int second, int third, int fourth, boolean enabled)
	{
		values = new int[] { first, second, third, fourth };
		this.enabled = enabled;
	}

	/** The value of picker index (0-3). */
	public int getValue(int index)
	{
		// An index outside 0-3 throws ArrayIndexOutOfBoundsException.
		return values[index];
	}

	public boolean isEnabled()
	{
		return enabled;
	}
}
