/*
 * Captures, at construction, the job that required unlocking, and replays it unchanged to
 * Main.onLockResult once the unlock succeeds.
 */
package net.ixletro.android.tasker;

/**
 * Told by LockManager's unlock dialog when the right code was entered: the job that needed the
 * unlock goes on (Main.onLockResult with the same code and arguments).
 */
final class UnlockListener implements LockManager.Listener {
    final Main main;
    final boolean forMenu;
    final int code;
    final Object[] args;

    UnlockListener(Main main, boolean forMenu, int code, Object[] args) {
        this.main = main;
        this.forMenu = forMenu;
        this.code = code;
        this.args = args;
    }

    @Override
    public final void onUnlocked() {
        // Nothing resumes if Main's data has been dropped by the time the unlock happens.
        if (main.data != null)
            main.onLockResult(forMenu, code, args);
    }
}
