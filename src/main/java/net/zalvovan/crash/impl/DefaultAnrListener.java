package net.zalvovan.crash.impl;

/**
 * Used until a listener is set; only logs.
 */
final class DefaultAnrListener implements AnrDetectionListener
{
    @Override
    public void onAnrDetected(AnrReport report)
    {
        CrashLog.logWarn("ANR detected");
    }
}
