package net.ixletro.android.tasker;

/** A part of the monitor that can be started and stopped (field type held by the service). */
class MonitorComponent {
}
