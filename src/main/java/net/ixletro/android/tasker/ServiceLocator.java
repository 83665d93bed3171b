/*
 * Wraps one getSystemService call so that neither an exception nor a missing service reaches the
 * caller, who gets null instead.
 */
package net.ixletro.android.tasker;

import android.content.Context;

/**
 * Gets Android system services by name (Context.getSystemService). A missing service, or one the
 * system refuses, gives null and a log line naming the caller.
 */
public final class ServiceLocator {

    private ServiceLocator() {}

    public static Object getService(Context context, String name, String tag, String caller) {
        Object service = null;
        try {
            service = context.getSystemService(name);
        } catch (Exception e) {
            Logger.warn(tag, caller + ": get service " + name + ": " + e);
        }
        // Also reached after an exception, so a failed call logs two warnings.
        if (service == null) {
            Logger.warn(tag, caller + ": no service " + name);
        }
        return service;
    }
}
