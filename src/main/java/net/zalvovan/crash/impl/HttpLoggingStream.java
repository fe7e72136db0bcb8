/*
 * Wraps an HTTP connection's output stream, forwarding every call to the delegate while feeding
 * the per-thread BreadcrumbSession looked up at construction. Each byte-array write adds its
 * length to the session and, until the session reports the request as parsed, reads the request
 * line and Host header from the written text. Every IOException from the delegate is recorded on
 * the session and rethrown unchanged. When parsing finds no HTTP method, the session is released
 * and later writes are only forwarded.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;
import android.util.Patterns;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HttpLoggingStream extends OutputStream
{
    /**
     * Android's web URL pattern, used to pull the host out of a Host header line.
     */
    private static Pattern urlPattern = Patterns.WEB_URL;
    /**
     * Request-line tokens that count as an HTTP method. Matching is case-sensitive, so "get" is
     * not recognised.
     */
    private static Set<String> httpMethods = new HashSet<String>();

    static
    {
        httpMethods.add("GET");
        httpMethods.add("POST");
        httpMethods.add("HEAD");
        httpMethods.add("PUT");
        httpMethods.add("DELETE");
        httpMethods.add("TRACE");
        httpMethods.add("OPTIONS");
        httpMethods.add("CONNECT");
        httpMethods.add("PATCH");
    }

    private final OutputStream delegate;
    private BreadcrumbSession tracker;

    public HttpLoggingStream(final OutputStream delegate)
    {
        super();
        this.delegate = delegate;
        // Bound to the creating thread's id. It is null when the registry has no session for that
        // thread, and then nothing is tracked.
        tracker = BreadcrumbRegistry.INSTANCE.getSession(Thread.currentThread().getId());
    }

    @Override
    public void close() throws IOException
    {
        try
        {
            delegate.close();
        }
        catch (final IOException e)
        {
            if (tracker != null)
            {
                tracker.recordError(e);
            }
            throw e;
        }
    }

    @Override
    public void flush() throws IOException
    {
        try
        {
            delegate.flush();
        }
        catch (final IOException e)
        {
            if (tracker != null)
            {
                tracker.recordError(e);
            }
            throw e;
        }
    }

    @Override
    public void write(final byte[] buffer) throws IOException
    {
        try
        {
            delegate.write(buffer);
            if (tracker != null)
            {
                // Resets a session that finished its previous exchange before counting, so a new
                // request on it starts from zero bytes.
                reset(tracker);
                tracker.addBytes(buffer.length);
                if (!tracker.isRequestParsed())
                {
                    // Decodes the whole array with the platform default charset.
                    parseRequest(new String(buffer));
                }
            }
        }
        catch (final IOException e)
        {
            if (tracker != null)
            {
                tracker.recordError(e);
            }
            throw e;
        }
    }

    @Override
    public void write(final byte[] buffer, final int offset, final int count)
            throws IOException
    {
        try
        {
            delegate.write(buffer, offset, count);
            if (tracker != null)
            {
                reset(tracker);
                tracker.addBytes(count);
                if (!tracker.isRequestParsed())
                {
                    parseRequest(new String(buffer, offset, count));
                }
            }
        }
        catch (final IOException e)
        {
            if (tracker != null)
            {
                tracker.recordError(e);
            }
            throw e;
        }
    }

    @Override
    public void write(final int oneByte) throws IOException
    {
        // Single bytes are forwarded without counting or parsing.
        try
        {
            delegate.write(oneByte);
        }
        catch (final IOException e)
        {
            if (tracker != null)
            {
                tracker.recordError(e);
            }
            throw e;
        }
    }

    private void parseRequest(String request)
    {
        String[] lines = request.split("\\r\\n");
        String[] parts = lines[0].split("\\s+");
        for (int i = 0; i < parts.length; i++)
        {
            if (httpMethods.contains(parts[i]))
            {
                tracker.addMethod(parts[i]);
                if (tracker.getMethod().equals("CONNECT"))
                {
                    tracker.setScheme("http");
                }
            }
            if (i == 1 && !tracker.hasUrl())
            {
                if (parts[i].toLowerCase().startsWith("http"))
                {
                    tracker.setUrl(parts[i]);
                }
                else
                {
                    String path = parts[i].split("\\?")[0];
                    tracker.setPath(path);
                }
            }
        }

        // When the request line gave no URL, the first Host header whose value the URL pattern
        // matches supplies the host. Header names are matched case-insensitively.
        if (!tracker.hasUrl())
        {
            for (int i = 1; i < lines.length; i++)
            {
                if (lines[i].toLowerCase().startsWith("host:"))
                {
                    Matcher matcher = urlPattern.matcher(lines[i]);
                    if (matcher.find())
                    {
                        String host = matcher.group();
                        tracker.setHost(host);
                        break;
                    }
                }
            }
        }

        // Not an HTTP request: stop tracking this thread
        if (TextUtils.isEmpty(tracker.getMethod()))
        {
            BreadcrumbRegistry.INSTANCE.release(Thread.currentThread().getId());
            // With the field cleared, every later write on this stream skips tracking.
            tracker = null;
        }
    }

    /**
     * Acts only on a session marked complete. It returns the session to defaults (status 200, zero
     * byte counts, flags off, no request or URL) and stamps it with the current time, so one
     * session can describe successive requests.
     */
    private static void reset(final BreadcrumbSession tracker)
    {
        if (tracker.isComplete())
        {
            tracker.setSecure(false);
            tracker.setCached(false);
            tracker.setCompressed(false);
            tracker.setFailed(false);
            tracker.clearRequest();
            tracker.setRequestBytes(0L);
            tracker.setResponseBytes(0L);
            tracker.setRetried(false);
            tracker.clearUrl();
            tracker.setStatusCode(200);
            tracker.setTimestamp(System.currentTimeMillis());
        }
    }
}
