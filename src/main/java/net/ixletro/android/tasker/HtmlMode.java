package net.ixletro.android.tasker;

/**
 * How a help page is shown: needing a confirmation, for information, or for information with an accept button.
 */
public enum HtmlMode {
	Confirm, Inform, InformWithAccept
}
