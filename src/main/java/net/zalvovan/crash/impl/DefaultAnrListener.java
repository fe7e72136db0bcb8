package net.zalvovan.crash.impl;

/**
 * Used until a listener is set; only logs.
 */
final class DefaultAnrListener implements AnrListener2
{
    @Override
    public void onAnrDetected(AnrReport report)
    {
        CrashLog.logWarn("ANR detected");
    }
}
