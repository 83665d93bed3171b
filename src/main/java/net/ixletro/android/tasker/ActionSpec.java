/*
 * Wraps a BaseState record with a flags word. Each boolean getter tests one bit of that word, and
 * getParamType reads the fifth value of a parameter's run.
 */
package net.ixletro.android.tasker;

/**
 * One action type: the BaseState record plus its flag bits. Bit 1 marks a setting the monitor
 * saves and restores itself, bit 2 an Android system setting, bit 4 an action that needs a
 * permission, bit 8 a hidden action and bit 16 one only offered in scenes. Parameters come in runs
 * of five: type, label string id, value spec, privacy, and a fifth value read by getParamType.
 */
public final class ActionSpec extends BaseState {
    public final int flags;

    public ActionSpec(int code, int nameResId, int category, int flags, String helpName, Object... params) {
        // The 5 tells BaseState that params come in runs of five values.
        super(code, nameResId, category, helpName, 5, params);
        this.flags = flags;
    }

    public int getParamType(int i) {
        // The fifth value is cast to Integer, so a run whose fifth value is some other type throws
        // ClassCastException.
        return ((Integer) getRunValue(i, 4)).intValue();
    }

    public boolean isPseudoSetting() {
        return (flags & 1) != 0;
    }

    public boolean hasSettings() {
        return (flags & 2) != 0;
    }

    public boolean isHidden() {
        return (flags & 8) != 0;
    }

    public boolean isSceneOnly() {
        return (flags & 16) != 0;
    }
}
