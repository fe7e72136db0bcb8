package net.zalvovan.crash.impl;

/**
 * The "type" number of a breadcrumb; session_start is written as 1, a system event.
 */
enum BreadcrumbType
{
    BREADCRUMB_SYSTEM_EVENT(1),
    BREADCRUMB_CRASH(2),
    BREADCRUMB_HANDLED_EXCEPTION(3),
    BREADCRUMB_USER_DEFINED(4),
    BREADCRUMB_NETWORK_EVENT(5);

    private final int value;

    private BreadcrumbType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
