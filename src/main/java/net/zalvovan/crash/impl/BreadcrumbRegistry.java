/*
 * Tracks one BreadcrumbSession per thread id in a concurrent map. open() always starts a fresh
 * session and replaces any earlier one for that thread. getSession() returns null when none is
 * open, and release() drops the session.
 */
package net.zalvovan.crash.impl;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The HTTP session being captured, per thread id.
 */
final class BreadcrumbRegistry
{
    static final BreadcrumbRegistry INSTANCE = new BreadcrumbRegistry();

    private final ConcurrentHashMap<Long, BreadcrumbSession> sessions = new ConcurrentHashMap<Long, BreadcrumbSession>();

    BreadcrumbSession open(long threadId)
    {
        BreadcrumbSession session = new BreadcrumbSession();
        sessions.put(threadId, session);
        return session;
    }

    BreadcrumbSession getSession(long threadId)
    {
        return sessions.get(threadId);
    }

    void release(long threadId)
    {
        sessions.remove(threadId);
    }
}
