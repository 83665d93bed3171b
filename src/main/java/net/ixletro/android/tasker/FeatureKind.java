/*
 * The kinds of feature a search result can point to. Each of states, events and actions has a
 * built-in kind and a plugin kind, and built-in variables have one kind.
 */
package net.ixletro.android.tasker;

/**
 * What a search result found: a built-in or plugin state, event or action, or a built-in variable.
 */
public enum FeatureKind {
    FeatureState,
    FeatureStatePlugin,
    FeatureEvent,
    FeatureEventPlugin,
    FeatureAction,
    FeatureActionPlugin,
    FeatureVar
}
