/*
 * Has a single constant, Instant, for one-off activations in the run log.
 */
package net.ixletro.android.tasker;

/**
 * How a profile became active, as the run log records it: Instant is a one-off activation by an
 * event or a time instant.
 */
public enum ActivationKind {
  Instant
}
