/*
 * Callbacks for each part of an element that a search matched.
 */
package net.ixletro.android.tasker;

/**
 * Told which parts of an element matched a search.
 */
public interface FilterCallback {
    void onNameMatched();

    void onValueMatched();

    void onIndexMatched();

    void onDefaultMatched();
}
