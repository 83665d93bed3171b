/*
 * Menu choices whose ordinal is the id that TabMenuListener receives.
 */
package net.ixletro.android.tasker;

/**
 * Items of an entity page tab's menu.
 */
public enum TabMenuItem {
	ClearAll, SetSort, Import
}
