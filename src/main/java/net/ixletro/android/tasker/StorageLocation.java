/*
 * Two values naming where data files go: external or internal storage.
 */
package net.ixletro.android.tasker;

/**
 * Where a data file is written.
 */
public enum StorageLocation {
	EXTERNAL, INTERNAL
}
