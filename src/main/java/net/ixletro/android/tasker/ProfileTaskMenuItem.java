/*
 * ProfileTaskMenuListener maps a chosen id back with values()[id], so ids equal ordinals and the
 * constants must keep their order.
 */
package net.ixletro.android.tasker;

/**
 * Items of the menu of a profile's task.
 */
public enum ProfileTaskMenuItem {
	Add, AddEnter, AddExit, MoveToEnter, MoveToExit, Name, Reselect, Unlink
}
