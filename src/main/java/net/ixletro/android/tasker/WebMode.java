/*
 * Names the ways a web element can get its content; only one exists.
 */
package net.ixletro.android.tasker;

/**
 * How a web element gets its content. Direct shows the HTML text it is given.
 */
public enum WebMode {
    Direct
}
