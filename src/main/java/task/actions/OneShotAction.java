package task.actions;

import callbacks.Invocable;

/**
 * Action that runs the wrapped {@link Invocable} and returns -1 from {@link #execute()}.
 */
public final class OneShotAction extends BaseAction {

    final Invocable action;

    public OneShotAction(String name, boolean startOffMainThread, Invocable action) {
        super(name, startOffMainThread);
        this.action = action;
    }

    /**
     * Any exception from invoke propagates; -1 is returned only after it completes.
     */
    @Override
    public long execute() {
        action.invoke();
        return -1;
    }
}
