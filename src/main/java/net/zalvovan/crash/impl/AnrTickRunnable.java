package net.zalvovan.crash.impl;

/**
 * Runs on the main thread and moves the watchdog's tick on, which shows the thread is alive.
 */
final class AnrTickRunnable implements Runnable
{
    private final AnrWatchDog watchdog;

    AnrTickRunnable(AnrWatchDog watchdog)
    {
        this.watchdog = watchdog;
    }

    @Override
    public void run()
    {
        watchdog.tick = (watchdog.tick + 1) % Integer.MAX_VALUE;
    }
}
