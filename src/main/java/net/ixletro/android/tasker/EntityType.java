/*
 * EntityListFragment falls back to the ordinal as the page index, so the order of the constants is
 * the order of the pages.
 */
package net.ixletro.android.tasker;

/**
 * The four kinds of things the main screen lists, in the order of its pages.
 */
public enum EntityType {
	Profile, Task, Scene, Variable
}
