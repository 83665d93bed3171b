/*
 * Adds four receiver-side settings to a BaseState record, all fixed at construction: the broadcast
 * action, the data scheme, whether an event filter registers the event, and whether its broadcast
 * is ordered. getTag returns the data scheme and hasOptions returns the ordered flag.
 */
package net.ixletro.android.tasker;

/**
 * One event type: the BaseState record plus the broadcast action it listens for, the data scheme
 * its intent filter needs, whether it is registered through an event filter and whether its
 * broadcast is ordered (so it can be aborted). Arguments come in runs of four: type, label string
 * id, data type, privacy.
 */
public final class EventSpec extends BaseState {
    private final String intentAction;
    private final String dataScheme;
    private final boolean eventFilter;
    private final boolean ordered;

    public EventSpec(int code, int nameRes, int categoryCode, String name, String intentAction, String dataScheme,
            boolean eventFilter, boolean ordered, Object... args) {
        // The 4 is the run length, so two arguments take eight values after ordered.
        super(code, nameRes, categoryCode, name, 4, args);
        this.intentAction = intentAction;
        this.dataScheme = dataScheme;
        this.eventFilter = eventFilter;
        this.ordered = ordered;
    }

    /**
     * Null when the event is not a plain broadcast.
     */
    public String getIntentAction() {
        return intentAction;
    }

    /**
     * The data scheme the receiver's filter must name ("file", "package", ...), or null.
     */
    public String getTag() {
        return dataScheme;
    }

    public boolean usesEventFilter() {
        return eventFilter;
    }

    /**
     * True when the broadcast is ordered, so the user may choose to abort it.
     */
    public boolean hasOptions() {
        return ordered;
    }

    /**
     * Events filed under the removed category (999) are hidden.
     */
    public boolean isHidden() {
        return group == 999;
    }
}
