/*
 * Scene themes. Each ordinal is stored and indexes PropertiesElement's theme tables, so the order
 * matters.
 */
package net.ixletro.android.tasker;

public enum ElementTheme {
        Default, Dark, Light
}
