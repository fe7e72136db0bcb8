/*
 * Mutable record of one captured HTTP exchange, filled through its setters. Until set, the scheme
 * is "http", path and host are empty, the status is 200 and the timestamp is the creation time.
 * The request counts as parsed while method is non-null. clearRequest() and clearUrl() reset those
 * parts so the same session can take the next request.
 */
package net.zalvovan.crash.impl;

import java.io.IOException;

/**
 * One captured HTTP request: what HttpLoggingStream parses from it, and its byte count.
 */
final class BreadcrumbSession
{
    String method;
    String scheme = "http";
    String url;
    String path = "";
    String host = "";
    IOException error;
    boolean secure, cached, compressed, failed, retried, complete;
    /**
     * timestamp is stamped when the session is created; setTimestamp() replaces it.
     */
    long requestBytes, responseBytes, timestamp = System.currentTimeMillis();
    int statusCode = 200;

    void recordError(IOException e)
    {
        error = e;
        // An error always marks the session failed; setFailed() can change the flag afterwards.
        failed = true;
    }

    void addBytes(int count)
    {
        // Adds to requestBytes only; response bytes are set whole through setResponseBytes().
        // Example: writes of 100 and 28 bytes give 128.
        requestBytes += count;
    }

    boolean isRequestParsed()
    {
        return method != null;
    }

    void addMethod(String method)
    {
        this.method = method;
    }

    String getMethod()
    {
        return method;
    }

    void setScheme(String scheme)
    {
        this.scheme = scheme;
    }

    boolean hasUrl()
    {
        return url != null;
    }

    void setUrl(String url)
    {
        this.url = url;
    }

    void setPath(String path)
    {
        this.path = path;
    }

    void setHost(String host)
    {
        this.host = host;
    }

    /**
     * True once the request has been logged; the next write starts a new one.
     */
    boolean isComplete()
    {
        return complete;
    }

    void setSecure(boolean secure)
    {
        this.secure = secure;
    }

    void setCached(boolean cached)
    {
        this.cached = cached;
    }

    void setCompressed(boolean compressed)
    {
        this.compressed = compressed;
    }

    void setFailed(boolean failed)
    {
        this.failed = failed;
    }

    void clearRequest()
    {
        method = null;
        // Clearing complete along with method lets the next write start parsing afresh.
        complete = false;
    }

    void setRequestBytes(long bytes)
    {
        requestBytes = bytes;
    }

    void setResponseBytes(long bytes)
    {
        responseBytes = bytes;
    }

    void setRetried(boolean retried)
    {
        this.retried = retried;
    }

    void clearUrl()
    {
        url = null;
        path = "";
        // Path and host go back to "" rather than null, matching their defaults, and hasUrl()
        // turns false.
        host = "";
    }

    void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }

    void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }
}
