/*
 * Orders threads so the preferred thread sorts after all others and the rest sort by name in
 * descending order. For names "a" and "b", "b".compareTo("a") > 0, so "b" comes first. Distinct
 * threads with equal names compare as 0.
 */
package net.zalvovan.crash.impl;

import java.util.Comparator;

final class ThreadOrderComparator implements Comparator
{
    private final Thread preferredThread;

    ThreadOrderComparator(Thread thread)
    {
        preferredThread = thread;
    }

    @Override
    public int compare(Object o1, Object o2)
    {
        Thread leftThread = (Thread) o1;
        Thread rightThread = (Thread) o2;

        if (leftThread == rightThread)
        {
            return 0;
        }
        else if (leftThread == preferredThread)
        {
            return 1;
        }
        else if (rightThread == preferredThread)
        {
            return -1;
        }

        return rightThread.getName().compareTo(leftThread.getName());
    }
}
