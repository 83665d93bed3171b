package net.ixletro.android.tasker;

/** A watcher of one state value (field type held by the service). */
class StateWatcher {
}
