/*
 * Turns an ANR detection into a plain-text dump of thread stacks and hands it to
 * CrashReporterImpl.recordAnr as an ANR report. The main thread comes first as Thread 1. The other
 * threads follow in the map's iteration order, each with a name and state line and then one frame
 * per line.
 */
package net.zalvovan.crash.impl;

import android.os.Looper;

import java.util.Map;

final class AnrListener implements AnrDetectionListener
{
    private CrashReporterImpl crashReporter;

    AnrListener(CrashReporterImpl reporter)
    {
        crashReporter = reporter;
    }

    @Override
    public final void onAnrDetected(AnrReport report)
    {
        Map<Thread, StackTraceElement[]> threadTraces = report.getThreadTraces();
        // No text is built before the reporter's initialize has run, and a report without a thread
        // map is dropped.
        if(!crashReporter.initialized.get() || threadTraces == null)
            return;
        StringBuilder sb = new StringBuilder();
        sb.append("Application Not Responding\n\n");
        int threads = 1;
        Thread thread = Looper.getMainLooper().getThread();
        // The main thread's header is written even when the map holds no trace for it; only its
        // frames are skipped then.
        StackTraceElement trace[] = threadTraces.get(thread);
        sb.append((new StringBuilder("Thread ")).append(threads).append(":\n").toString());
        sb.append((new StringBuilder("Thread Name : ")).append(thread.getName()).append(" / Thread state : ").append(thread.getState().name()).append("\n").toString());
        if(trace != null)
        {
            StackTraceElement mainTrace[] = trace;
            int i = mainTrace.length;
            for(int j = 0; j < i; j++)
            {
                StackTraceElement s = mainTrace[j];
                sb.append((new StringBuilder()).append(s.toString()).append("\n").toString());
            }

        }
        // Removing the main thread from the map keeps the loop below from listing it again, so
        // with two other threads the text reads Thread 1 for main, then Thread 2 and Thread 3.
        threadTraces.remove(thread);
        sb.append("\n");
        for(Map.Entry<Thread, StackTraceElement[]> entry : threadTraces.entrySet())
        {
           
            threads++;
            sb.append((new StringBuilder("Thread ")).append(threads).append(":\n").toString());
            Thread t = entry.getKey();
            sb.append((new StringBuilder("Thread Name : ")).append(t.getName()).append(" / Thread state : ").append(t.getState().name()).append("\n").toString());
            StackTraceElement threadTrace[] = entry.getValue();
            int k = 0;
            int l = threadTrace.length;
            while(k < l) 
            {
                StackTraceElement s = threadTrace[k];
                sb.append((new StringBuilder()).append(s.toString()).append("\n").toString());
                k++;
            }
            sb.append("\n");
        }

        crashReporter.recordAnr(sb.toString(), CrashType.ANR, true);
    }
}
