/*
 * ProjectMenuListener maps a chosen id back with values()[id], so the constants must keep their
 * order.
 */
package net.ixletro.android.tasker;

/**
 * Items of a project tab's menu.
 */
public enum ProjectMenuItem {
	Add, Delete, Export, Rename, Unlock, Lock, Import, SetIcon, ShiftLeft, ShiftRight
}
