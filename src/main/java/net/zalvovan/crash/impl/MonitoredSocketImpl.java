/*
 * Wraps a platform SocketImpl and forwards each call to it, by reflection because SocketImpl's
 * methods are protected. The connect overloads record the remote host and port. getOutputStream
 * opens a breadcrumb session for the calling thread and wraps the stream in HttpLoggingStream.
 * close later reports that session's request to ReportSender.INSTANCE as a network log, but only
 * when the request was parsed and has not yet been marked complete. setOption and getOption are
 * public on the delegate and are called directly.
 */
package net.zalvovan.crash.impl;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;

/**
 * Passes every call to the platform's socket implementation (its methods are protected, so by
 * reflection). The output stream is watched for an HTTP request, which is logged to the
 * ReportSender when the socket closes.
 */
final class MonitoredSocketImpl extends SocketImpl
{
    private final SocketImpl delegate;
    /**
     * Set by getOutputStream and cleared by close; null means there is nothing to report.
     */
    private BreadcrumbSession session;
    /**
     * Stays empty until a connect call; close falls back to it when the parsed request has no
     * host.
     */
    private String remoteHost = "";
    /**
     * Port 443 forces the "https" scheme in the logged entry.
     */
    private int remotePort;

    MonitoredSocketImpl(SocketImpl delegate)
    {
        this.delegate = delegate;
    }

    /**
     * Looks up the protected method on SocketImpl itself and invokes it on the delegate. An
     * IOException thrown inside passes through unchanged, and any other failure is wrapped in an
     * IOException.
     */
    private Object call(String name, Class<?>[] types, Object... args) throws IOException
    {
        try
        {
            return CrashReportUtils.findMethod(SocketImpl.class, name, types).invoke(delegate, args);
        }
        catch (InvocationTargetException e)
        {
            if (e.getCause() instanceof IOException)
                throw (IOException) e.getCause();
            throw new IOException(e.getCause());
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
    }

    /**
     * For getters that declare no exception: any failure becomes null, which each caller maps to
     * its own default.
     */
    private Object get(String name)
    {
        try
        {
            return call(name, new Class<?>[0]);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    @Override
    protected void create(boolean stream) throws IOException
    {
        call("create", new Class<?>[] { boolean.class }, stream);
    }

    @Override
    protected void connect(String host, int port) throws IOException
    {
        remoteHost = host;
        remotePort = port;
        call("connect", new Class<?>[] { String.class, int.class }, host, port);
    }

    @Override
    protected void connect(InetAddress address, int port) throws IOException
    {
        // getHostName may do a reverse lookup when the address was created without a name.
        remoteHost = address.getHostName();
        remotePort = port;
        call("connect", new Class<?>[] { InetAddress.class, int.class }, address, port);
    }

    @Override
    protected void connect(SocketAddress address, int timeout) throws IOException
    {
        // Any other SocketAddress type leaves the host and port from an earlier connect as they
        // were.
        if (address instanceof InetSocketAddress)
        {
            // getHostString gives the name or the literal address without a reverse lookup.
            remoteHost = ((InetSocketAddress) address).getHostString();
            remotePort = ((InetSocketAddress) address).getPort();
        }
        call("connect", new Class<?>[] { SocketAddress.class, int.class }, address, timeout);
    }

    @Override
    protected void bind(InetAddress host, int port) throws IOException
    {
        call("bind", new Class<?>[] { InetAddress.class, int.class }, host, port);
    }

    @Override
    protected void listen(int backlog) throws IOException
    {
        call("listen", new Class<?>[] { int.class }, backlog);
    }

    @Override
    protected void accept(SocketImpl socket) throws IOException
    {
        call("accept", new Class<?>[] { SocketImpl.class }, socket);
    }

    @Override
    protected InputStream getInputStream() throws IOException
    {
        return (InputStream) call("getInputStream", new Class<?>[0]);
    }

    @Override
    protected OutputStream getOutputStream() throws IOException
    {
        OutputStream out = (OutputStream) call("getOutputStream", new Class<?>[0]);
        // Keyed by the calling thread's id; a later getOutputStream call replaces the session this
        // socket reports on close.
        session = BreadcrumbRegistry.INSTANCE.open(Thread.currentThread().getId());
        return new HttpLoggingStream(out);
    }

    @Override
    protected int available() throws IOException
    {
        return (Integer) call("available", new Class<?>[0]);
    }

    @Override
    protected void close() throws IOException
    {
        // The delegate closes first; if that throws, nothing is logged and the session stays set.
        call("close", new Class<?>[0]);
        BreadcrumbSession request = session;
        // Taking the field and clearing it first means a second close finds no session and reports
        // nothing.
        session = null;
        if (request != null && request.isRequestParsed() && !request.isComplete())
        {
            // Marking the request complete stops it from being logged a second time.
            request.complete = true;
            // The parsed host wins; when it is empty, the host given to connect is used.
            String host = request.host.length() > 0 ? request.host : remoteHost;
            // Port 443 overrides the parsed scheme with "https"; any other port keeps the parsed
            // one.
            String scheme = remotePort == 443 ? "https" : request.scheme;
            // Latency runs from the session's timestamp to this close; both tag arguments are
            // passed empty.
            ReportSender.INSTANCE.addNetworkLog(scheme, host, request.path, request.method, request.statusCode,
                    System.currentTimeMillis() - request.timestamp, request.requestBytes, request.responseBytes,
                    request.error, "", "", NetworkMonitor.getNetworkInfo());
        }
    }

    @Override
    protected void sendUrgentData(int data) throws IOException
    {
        call("sendUrgentData", new Class<?>[] { int.class }, data);
    }

    @Override
    public void setOption(int optID, Object value) throws SocketException
    {
        delegate.setOption(optID, value);
    }

    @Override
    public Object getOption(int optID) throws SocketException
    {
        return delegate.getOption(optID);
    }

    @Override
    protected InetAddress getInetAddress()
    {
        return (InetAddress) get("getInetAddress");
    }

    @Override
    protected int getPort()
    {
        Object port = get("getPort");
        // 0 when the reflective call fails.
        return port == null ? 0 : (Integer) port;
    }

    @Override
    protected int getLocalPort()
    {
        Object port = get("getLocalPort");
        // -1 when the reflective call fails.
        return port == null ? -1 : (Integer) port;
    }

    @Override
    protected FileDescriptor getFileDescriptor()
    {
        return (FileDescriptor) get("getFileDescriptor");
    }
}
