/*
 * Rect, ordinal 0, is the only constant.
 */
package net.ixletro.android.tasker;

/**
 * The kinds of drawn shape; stored by ordinal in a shape element's slot 1.
 */
public enum ShapeType {
    Rect
}
