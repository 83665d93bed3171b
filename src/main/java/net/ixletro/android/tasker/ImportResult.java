package net.ixletro.android.tasker;

/**
 * The outcome of importing a profile, task, scene or project file: the imported thing, or the
 * string number of the error (with its argument).
 */
public class ImportResult {

	/** -1 when the import worked. */
	public int errorCode = -1;
	public Object errorArg = null;
	public Object result = null;

	public ImportResult(Object result) { this.result = result; }

	public ImportResult(int errorCode, Object errorArg) {
		this.errorCode = errorCode;
		this.errorArg = errorArg;
	}

	public final boolean isError() { return errorCode != -1; }

	/** The string id of the error to show. */
	public final int errorResId(android.content.Context c) { return errorCode; }
}
