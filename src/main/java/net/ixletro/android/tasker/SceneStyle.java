/*
 * Names the two layouts a built-in menu scene can use.
 */
package net.ixletro.android.tasker;

/**
 * How a built-in menu scene lays out its items: a list (Standard) or a grid of icons.
 */
public enum SceneStyle {
    Standard, IconGrid
}
