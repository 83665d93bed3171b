/*
 * A two-value choice between placing an extra popup menu item first or last.
 */
package net.ixletro.android.tasker;

/**
 * Where an extra item goes in a popup menu.
 */
public enum MenuPosition {
	Top, Bottom
}
