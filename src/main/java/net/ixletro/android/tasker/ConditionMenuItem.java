/*
 * ConditionMenuListener maps a selected id to these by ordinal, so declaration order is id order.
 */
package net.ixletro.android.tasker;

/**
 * Items of the menu of a profile's context.
 */
public enum ConditionMenuItem {
	Add, Clone, Delete, Name
}
