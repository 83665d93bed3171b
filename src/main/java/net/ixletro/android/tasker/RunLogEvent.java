/*
 * Marks whether a logged profile entry records it turning active or inactive.
 */
package net.ixletro.android.tasker;

/** A profile's change of state, as written to the run log. */
enum RunLogEvent {
	Active, Inactive
}
