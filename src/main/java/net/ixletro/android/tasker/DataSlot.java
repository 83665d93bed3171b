/*
 * Two constants, Passive and Active, name where a loaded copy sits.
 */
package net.ixletro.android.tasker;

/**
 * Places where a loaded copy of the user data is kept between screens.
 */
public enum DataSlot {
	Passive, Active
}
