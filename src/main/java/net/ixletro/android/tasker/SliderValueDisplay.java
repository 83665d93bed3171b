/*
 * When a slider shows its value. The ordinal is stored in SliderElement's int 5, so the order
 * matters.
 */
package net.ixletro.android.tasker;

public enum SliderValueDisplay {
    Never,
    WhileChanging, 
    Always
}
