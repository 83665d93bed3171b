/*
 * Holds the package names of mail apps whose new-mail broadcast is the package name plus a fixed
 * action suffix.
 */
package net.ixletro.android.tasker;

/**
 * Mail apps that broadcast package + ".intent.action.EMAIL_RECEIVED" for new mail.
 */
public final class EmailPackages {
    public static final String[] packages = {
            "com.fsck.k9"
    };

    private EmailPackages() {
    }
}
