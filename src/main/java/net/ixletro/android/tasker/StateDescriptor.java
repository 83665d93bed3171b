/*
 * Condition descriptor that adds a start and a stop intent action to BaseState and passes 5 as its
 * fixed fifth constructor value. Either action may be null, as many StateTable entries pass.
 */
package net.ixletro.android.tasker;

public final class StateDescriptor extends BaseState {
    private String startAction;
    private String stopAction;

    public StateDescriptor(int id, int descResId, int gcat, String startAction, String stopAction, String name, Object... extra) {
        super(id, descResId, gcat, name, 5, extra);
        this.startAction = startAction;
        this.stopAction = stopAction;
    }

    public final String getStartAction() {
        return startAction;
    }

    public final String getStopAction() {
        return stopAction;
    }
}
