/*
 * Holds one spec record as a flat Object array that is read in fixed-width runs, one run per
 * argument, through getters that cast each slot value. populate scans a whole spec table against a
 * search query and turns each match into a SearchResult. It asks StateTable, EventSpecs or
 * ActionSpecs, by kind, whether the device offers the spec.
 */
package net.ixletro.android.tasker;

import android.content.Context;

import java.util.List;

/**
 * Base of the spec records (states, events, actions): a code, the string id of its name, its group
 * or category, a help page name and the argument runs. Each argument is a run of runWidth values:
 * type, label string id, value spec, privacy (0 public, 1 private), then any record-specific
 * values.
 */
public class BaseState {
    public final int code;
    public final int group;
    private final int nameRes;
    private final String name;
    private final int runWidth;
    private final Object[] args;

    public BaseState(int code, int nameRes, int group, String name, int runWidth, Object[] args) {
        this.code = code;
        this.nameRes = nameRes;
        this.group = group;
        this.name = name;
        this.runWidth = runWidth;
        // A null argument array becomes an empty one, so getArgCount gives 0 instead of failing.
        this.args = args == null ? new Object[0] : args;
    }

    /**
     * Value number slot of argument i's run.
     */
    protected final Object getRunValue(int i, int slot) {
        // Example: with runWidth 5, the privacy of argument 2 (slot 3) is args[2 * 5 + 3], which
        // is args[13].
        return args[i * runWidth + slot];
    }

    public final int getArgCount() {
        // Integer division: trailing values that don't fill a whole run are not counted, so 11
        // values with runWidth 5 give 2 arguments.
        return args.length / runWidth;
    }

    /**
     * 0 int, 1 string, 2 app, 3 bool, 4 icon, 5 bundle.
     */
    public final int getArgKind(int i) {
        return ((Integer) getRunValue(i, 0)).intValue();
    }

    public final int getArgLabelRes(int i) {
        return ((Integer) getRunValue(i, 1)).intValue();
    }

    /**
     * The value spec, read by ArgTypes.
     */
    public final String getArg(int i) {
        return (String) getRunValue(i, 2);
    }

    public final PrivacyLevel getArgPrivacy(int i) {
        // The stored number indexes PrivacyLevel's declaration order, so reordering that enum
        // changes how specs are read.
        return PrivacyLevel.values()[((Integer) getRunValue(i, 3)).intValue()];
    }

    /**
     * The help page name; null when the entry has none.
     */
    public final String getName() {
        return name;
    }

    public final int getNameRes() {
        return nameRes;
    }

    /**
     * Adds a search result for every spec whose localised name (names is parallel to specs)
     * matches the query. With checkAvailable the result tells whether this device offers the
     * state, event or action; otherwise every result counts as available. The result refers to
     * the help page helpPrefix + "/" + page name, or to none when the spec has no page name.
     */
    public static void populate(Context context, ExtraConfig config, FeatureKind kind, String[] names,
            String helpPrefix, BaseState[] specs, boolean checkAvailable, List results) {
        for (int i = 0; i < specs.length; i++) {
            String label = names[i];
            // Entries without a localised name are skipped.
            if (label != null && config.matches(label)) {
                String page = specs[i].getName();
                // Because of the short-circuit, availability is only looked up when checkAvailable
                // is set.
                boolean available = !checkAvailable || isAvailable(kind, specs[i].code);
                results.add(new SearchResult(kind, label, available, page == null ? null : helpPrefix + "/" + page));
            }
        }
    }

    private static boolean isAvailable(FeatureKind kind, int code) {
        // Kinds other than state, event and action always count as available.
        switch (kind) {
            case FeatureState:
                return StateTable.isAvailable(code);
            case FeatureEvent:
                return EventSpecs.isEventEnabled(code);
            case FeatureAction:
                return ActionSpecs.isAvailable(code);
            default:
                return true;
        }
    }
}
