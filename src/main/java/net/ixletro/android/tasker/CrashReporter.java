/*
 * Chains into the process's default uncaught-exception handler: install wraps whatever handler is
 * present. On a crash, uncaughtException logs the error and overwrites the crash file with a
 * header line and the stack trace. Only then does it pass the same thread and exception to the
 * wrapped handler.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Catches uncaught exceptions of the process: the crash is logged and written to crash.txt in the
 * app's files folder, then handed on to the handler that was there before.
 */
public final class CrashReporter implements Thread.UncaughtExceptionHandler {

    static final String CRASH_FILE = "crash.txt";

    private final Context context;
    private final String where;
    private final Thread.UncaughtExceptionHandler previous;

    private CrashReporter(Context context, String where, Thread.UncaughtExceptionHandler previous) {
        this.context = context;
        this.where = where;
        this.previous = previous;
    }

    /**
     * Installs the reporter as the default handler; where names the installer in the report. A
     * second install replaces the first one's place name but keeps one handler in the chain.
     */
    public static synchronized void install(Context context, String where) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Taking the existing reporter's own previous handler keeps exactly one reporter in front
        // of the original handler, however often install runs.
        Thread.UncaughtExceptionHandler previous = current instanceof CrashReporter
                ? ((CrashReporter) current).previous : current;
        // The application context, when there is one, is stored because the handler outlives any
        // activity that installs it.
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashReporter(context.getApplicationContext() != null ? context.getApplicationContext() : context,
                        where, previous));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Logger.error("CrashReporter", where + ": uncaught in thread " + thread.getName(), e);
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        File file = new File(context.getFilesDir(), CRASH_FILE);
        FileWriter writer = null;
        try {
            // Written without append, so the file holds only the latest crash. The header holds
            // the place name, the thread name and System.currentTimeMillis.
            writer = new FileWriter(file);
            writer.write(where + " / " + thread.getName() + " / " + System.currentTimeMillis() + "\n" + trace);
        } catch (IOException ioe) {
            Logger.warn("CrashReporter", "write " + file + ": " + ioe);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ioe) {
                    Logger.debug("CrashReporter", "close " + file + ": " + ioe);
                }
            }
        }
        // The earlier handler runs after the file is closed, so the report is written before that
        // handler acts; with no earlier handler, the method just returns.
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
