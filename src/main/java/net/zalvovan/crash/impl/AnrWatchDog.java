/*
 * Watches the main thread for stalls from a background thread. Each round reads tick, posts the
 * ticker runnable to the main looper, then sleeps for the timeout. If tick still holds the value
 * read before the post, nothing changed it during the sleep, so the main thread is treated as
 * stuck: the listener receives an AnrReport and the loop ends, which makes detection one-shot per
 * thread. An interrupt during the sleep goes to the interceptor and stops the thread.
 */
package net.zalvovan.crash.impl;

import android.os.Handler;
import android.os.Looper;

final class AnrWatchDog extends Thread
{
    private static final AnrDetectionListener defaultListener = new DefaultAnrListener();
    private static final AnrInterceptor defaultInterceptor = new AnrInterceptor();

    private AnrDetectionListener listener = defaultListener;
    private AnrInterceptor interceptor = defaultInterceptor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable ticker = new AnrTickRunnable(this);
    private final int timeoutMs;
    private String message = "";
    private boolean reported = false;
    /**
     * volatile so that a write made on the main thread is seen by the watchdog thread after its
     * sleep.
     */
    volatile int tick = 0;

    public AnrWatchDog()
    {
        this(10000);
    }

    private AnrWatchDog(int timeoutMs)
    {
        this.timeoutMs = 10000;
    }

    /**
     * A null listener restores the shared default. The method returns this so calls can be chained
     * before start().
     */
    public AnrWatchDog setListener(AnrDetectionListener listener)
    {
        if (listener == null)
        {
            this.listener = defaultListener;
        }
        else
        {
            this.listener = listener;
        }

        return this;
    }

    @Override
    public void run()
    {
        this.setName("|ANR-WatchDog|");

        while (!isInterrupted())
        {
            int tick = this.tick;
            this.mainHandler.post(this.ticker);

            try
            {
                Thread.sleep(this.timeoutMs);
            }
            catch (InterruptedException ex)
            {
                this.interceptor.onInterrupted(ex);
                return;
            }

            // Compares against the copy taken before posting, so only a change made during this
            // round's sleep counts as progress.
            if (this.tick == tick)
            {
                AnrReport anrReport;

                if (this.message != null)
                {
                    anrReport = AnrReport.create(this.message, false);
                }
                else
                {
                    anrReport = AnrReport.createDefault();
                }

                this.listener.onAnrDetected(anrReport);
                break;
            }
        }
    }
}
