/*
 * Defines how an element binds its own view with variables and flags, and connects listeners to a
 * scene.
 */
package net.ixletro.android.tasker;

import android.content.Context;

/**
 * An element that fills a view of its own and wires its listeners to the scene.
 */
public interface ElementHost {
    void bindView(Context context, VarScope vars, int flags);

    void attachListener(ElementEventHandler scene, ElementListener captureHost);
}
