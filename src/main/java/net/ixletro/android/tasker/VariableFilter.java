/*
 * Plain enum of three constants, with no values or behaviour attached.
 */
package net.ixletro.android.tasker;

/**
 * The three filters of the variable list's tool bar: array elements, empty ones, and only the variables the project refers to.
 */
public enum VariableFilter {
	Indexed, Empty, Referenced
}
