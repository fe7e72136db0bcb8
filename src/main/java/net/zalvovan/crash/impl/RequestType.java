package net.zalvovan.crash.impl;

/**
 * What a POST carries; the body is gzip in both cases.
 */
enum RequestType
{
    TYPE_CRASH_REPORT("application/json"),
    TYPE_CONSOLE_LOG("text/plain");

    final String contentType;

    private RequestType(String contentType)
    {
        this.contentType = contentType;
    }
}
