/*
 * Callback with a single method that receives the request's mode and the status the licence server
 * answered.
 */
package net.ixletro.android.tasker;

/**
 * Told the licence server's answer to a validation request: mode is the request's mode (0 key
 * check, 1 automatic check, 2 revalidation), response the HTTP status the server answered (299
 * validated, 499 refused), or -1 when the server couldn't be reached.
 */
public interface ValidationListener
{
	void onValidationResult(int mode, int response);
}
