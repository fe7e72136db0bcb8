package net.zalvovan.crash.impl;

final class EnvironmentInfo
{
    /**
     * Breadcrumb time stamp in milliseconds.
     */
    static long now()
    {
        return System.currentTimeMillis();
    }
}
