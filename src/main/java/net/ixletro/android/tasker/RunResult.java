/*
 * Distinguishes a monitor service start, failed start, stop or restart in log lines.
 */
package net.ixletro.android.tasker;

/** How a start or stop of the monitor service went, as written to the run log. */
enum RunResult {
	Start, StartFail, Stop, Restart
}
