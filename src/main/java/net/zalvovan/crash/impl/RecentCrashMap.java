package net.zalvovan.crash.impl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Message hash to report time of the handled exceptions already sent; keeps the newest 100.
 */
final class RecentCrashMap extends LinkedHashMap<Integer, Long>
{
    RecentCrashMap(CrashReporterImpl reporter)
    {
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Integer, Long> eldest)
    {
        return size() > 100;
    }
}
