package net.zalvovan.crash.impl;

/**
 * Told when the watchdog thread is interrupted, which ends it.
 */
class AnrInterceptor
{
    void onInterrupted(InterruptedException exception)
    {
        CrashLog.logWarn("ANR watchdog interrupted: " + exception);
    }
}
