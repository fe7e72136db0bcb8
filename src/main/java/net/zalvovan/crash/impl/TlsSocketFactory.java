/*
 * Decorates an SSLSocketFactory: each createSocket call delegates and then passes the socket
 * through enable, which adds TLS 1.1 and 1.2 to the enabled protocols where the socket supports
 * them. Cipher suite queries go straight to the delegate. isSupported limits use to API level 16
 * and above.
 */
package net.zalvovan.crash.impl;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps a factory so every socket it makes also has TLS 1.1 and 1.2 switched on, which Android
 * 4.1 to 4.4 support but leave off.
 */
final class TlsSocketFactory extends SSLSocketFactory
{
    private static final List<String> MODERN = Arrays.asList("TLSv1.1", "TLSv1.2");
    private final SSLSocketFactory delegate;

    TlsSocketFactory(SSLSocketFactory delegate)
    {
        this.delegate = delegate;
    }

    static boolean isSupported()
    {
        // Checks only the device's API level; enable checks each socket's supported protocols
        // separately.
        return Build.VERSION.SDK_INT >= 16;
    }

    private static Socket enable(Socket socket)
    {
        // Sockets that are not SSLSocket are returned unchanged.
        if (socket instanceof SSLSocket)
        {
            SSLSocket ssl = (SSLSocket) socket;
            // Starts from the protocols already enabled, so none is switched off; enabled [TLSv1]
            // with supported [TLSv1, TLSv1.1, TLSv1.2] gives [TLSv1, TLSv1.1, TLSv1.2].
            List<String> protocols = new ArrayList<String>(Arrays.asList(ssl.getEnabledProtocols()));
            for (String protocol : ssl.getSupportedProtocols())
            {
                // Adds only protocols the socket reports as supported, so setEnabledProtocols
                // never gets a name it does not know.
                if (MODERN.contains(protocol) && !protocols.contains(protocol))
                    protocols.add(protocol);
            }
            ssl.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        // Wraps an existing connected socket; autoClose is passed on to the delegate unchanged.
        return enable(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        return enable(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
        return enable(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return enable(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
        return enable(delegate.createSocket(address, port, localAddress, localPort));
    }
}
