/*
 * Creates client-mode SSLSocketImpl instances for one SSL context. Each overload opens a plain
 * socket with the same arguments, then layer puts TLS over it, always in client mode and with the
 * layered socket owning the plain one. Only the overload that wraps a socket the caller supplies
 * takes autoClose from the caller.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/** Makes client sockets that speak TLS through this provider's engine. */
final class SSLSocketFactoryImpl extends SSLSocketFactory {

    private final SSLContextImpl context;

    SSLSocketFactoryImpl(SSLContextImpl context) {
        this.context = context;
    }

    private Socket layer(Socket socket, String host, int port) {
        return new SSLSocketImpl(context, socket, host, port, true, true);
    }

    @Override
    public Socket createSocket() {
        // The plain socket is not yet connected, so host null and port -1 give the engine no peer.
        return layer(new Socket(), null, -1);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return layer(new Socket(host, port), host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return layer(new Socket(host, port, localAddress, localPort), host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        // The engine takes only a host name, so the address forms pass null and keep the port.
        return layer(new Socket(address, port), null, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return layer(new Socket(address, port, localAddress, localPort), null, port);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) {
        return new SSLSocketImpl(context, socket, host, port, autoClose, true);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return CipherSuiteList.getDefaultSuites().getSuiteNames();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return CipherSuiteList.getFullSuites().getSuiteNames();
    }
}
