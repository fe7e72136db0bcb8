/*
 * Snapshots thread stacks when a report is created. create() takes the main looper's thread alone,
 * or Thread.getAllStackTraces() for every live thread, into a new map that is stored with the
 * message.
 */
package net.zalvovan.crash.impl;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * The stack of every live thread at the moment the main thread was found blocked, or of the main
 * thread alone.
 */
final class AnrReport
{
    private final String message;
    private final Map<Thread, StackTraceElement[]> threadTraces;

    private AnrReport(String message, Map<Thread, StackTraceElement[]> threadTraces)
    {
        this.message = message;
        this.threadTraces = threadTraces;
    }

    static AnrReport create(String message, boolean mainThreadOnly)
    {
        Map<Thread, StackTraceElement[]> traces = new HashMap<Thread, StackTraceElement[]>();
        // The main thread is found through the main looper, so this works when called from the
        // watchdog thread.
        Thread mainThread = Looper.getMainLooper().getThread();
        if (mainThreadOnly)
            traces.put(mainThread, mainThread.getStackTrace());
        else
            traces.putAll(Thread.getAllStackTraces());
        return new AnrReport(message, traces);
    }

    static AnrReport createDefault()
    {
        // The default report holds only the main thread's stack.
        return create("Application Not Responding", true);
    }

    Map<Thread, StackTraceElement[]> getThreadTraces()
    {
        // Returns the stored map itself, not a copy.
        return threadTraces;
    }
}
