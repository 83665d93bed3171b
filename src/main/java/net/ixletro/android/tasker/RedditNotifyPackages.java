/*
 * Constant tables for one notifier event: index 0 is new message and 1 new mod mail, and each of
 * the four arrays holds its value for a kind at that kind's index.
 */
package net.ixletro.android.tasker;

/**
 * Broadcasts of the reddit notifier app (event 447), indexed by the event's first argument: new
 * message, new mod mail. classNames, intExtraKeys (the count extra) and listExtraKeys (the
 * subreddit list extra, null for none) are parallel to actions.
 */
public final class RedditNotifyPackages {
    public static final String[] actions = {
            "com.gray101.redditnotify.NEW_MESSAGE",
            "com.gray101.redditnotify.NEW_MODMAIL"
    };
    public static final String[] classNames = {
            "com.gray101.redditnotify.NEW_MESSAGE",
            "com.gray101.redditnotify.NEW_MODMAIL"
    };
    public static final String[] intExtraKeys = {"count", "count"};
    /**
     * Only the mod-mail broadcast has a list extra; null at index 0 marks none.
     */
    public static final String[] listExtraKeys = {null, "subreddits"};

    /**
     * No instances: only the static arrays are used.
     */
    private RedditNotifyPackages() {
    }
}
