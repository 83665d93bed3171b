package net.ixletro.android.tasker;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

/**
 * The handler of a Key event: slot 0 holds the keys it reacts to, "/"-separated names or codes
 * (e.g. "volume_up/volume_down"); slot 1 is 1 when matching keys are consumed rather than passed
 * on. It has no view.
 */
public final class KeyFilterElement extends Element {

    protected static final ElementSpec defaultSpec = new ElementSpec(4, 1, R.string.scene_slot_keys, "", 0, 0,
            R.string.scene_slot_inverted, "", 0);

    private static final int[] ids = {};
    private static final ElementEvent[] events = {};

    public KeyFilterElement() {
        super(ElementType.KEYFILTER);
    }

    public KeyFilterElement(ElementState state) {
        super(ElementType.KEYFILTER, state, "KeyFilterElement", 1);
    }

    public static String getElementName() { return "KeyFilterElement"; }
    public static int getVersion() { return 1; }

    public final boolean hasKeys() { return !TextUtils.isEmpty(getKeys()); }

    public final String getKeys() { return getString(0); }

    public final boolean isInverted() { return getInt(1) != 0; }

    @Override
    public final View createView(Context context, int width) { return null; }

    @Override
    public final String getLabel(Context context) { return getKeys(); }

    @Override
    public final void bindView(Context context, VarScope vars, int flags) {}

    @Override
    public final void attachListener(ElementEventHandler scene, ElementListener captureHost) {}

    @Override
    public final ElementEvent[] getEvents() { return events; }

    @Override
    public final int[] getIds() { return ids; }

    @Override
    public final View getView() { return null; }

    @Override
    public final Element copy(boolean withState) { return new KeyFilterElement(serialize(0)); }

    @Override
    protected final ElementSpec getSpec() { return defaultSpec; }

    @Override
    public final ElementState serialize(int mode) {
        ElementState ss = new ElementState(getElementName(), getVersion());
        saveState(ss, mode);
        return ss;
    }
}
