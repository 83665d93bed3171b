/*
 * Orientation choices. The ordinals are stored and index the twelve-entry orientation code and
 * label tables.
 */
package net.ixletro.android.tasker;

public enum ScreenOrientation {
    Unspecified, Landscape, Portrait, User, Behind,
    Sensor, NoSensor, SensorLandscape, SensorPortrait, 
    ReverseLandscape, ReversePortrait, FullSensor
}
