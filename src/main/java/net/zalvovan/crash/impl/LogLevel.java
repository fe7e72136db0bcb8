package net.zalvovan.crash.impl;

/**
 * Log levels with android.util.Log's priorities, rising from V to E.
 */
enum LogLevel
{
    V(2), D(3), I(4), W(5), E(6);

    private final int priority;

    private LogLevel(int priority)
    {
        this.priority = priority;
    }

    public int getPriority()
    {
        return priority;
    }
}
