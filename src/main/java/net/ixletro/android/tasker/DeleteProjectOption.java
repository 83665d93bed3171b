/*
 * Passed as the choice between DeleteContents and KeepContents.
 */
package net.ixletro.android.tasker;

/**
 * Whether a deleted project takes its profiles, tasks and scenes with it.
 */
public enum DeleteProjectOption {
	DeleteContents, KeepContents
}
