package net.ixletro.android.tasker;

/**
 * A search result that only groups the results after it (a heading); choosing it goes to the first
 * of those.
 */
public class SearchContainer {
}
