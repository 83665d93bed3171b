/*
 * Does nothing once Main's data is gone. Otherwise Main decides whether the cancelled edit began
 * from the lock dialog.
 */
package net.ixletro.android.tasker;

/**
 * Posted when a condition editor was cancelled: an edit that began from the lock dialog goes back
 * to the add-condition menu.
 */
final class ConditionCancelRunnable implements Runnable {
    final Main main;

    ConditionCancelRunnable(Main main) {
        this.main = main;
    }

    @Override
    public final void run() {
        if (main.data != null)
            main.showConditionMenuIfFromLock();
    }
}
