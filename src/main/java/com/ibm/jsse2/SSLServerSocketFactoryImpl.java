/*
 * Creates server sockets for one SSL context. Every overload ends in the no-argument form, which
 * builds an unbound SSLServerSocketImpl, and the forms that take a port then bind it. The cipher
 * suite lists come from CipherSuiteList's shared default and full lists, not from the context.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/** Makes server sockets whose accepted sockets speak TLS through this provider's engine. */
final class SSLServerSocketFactoryImpl extends SSLServerSocketFactory {

    private final SSLContextImpl context;

    SSLServerSocketFactoryImpl(SSLContextImpl context) {
        this.context = context;
    }

    @Override
    public ServerSocket createServerSocket() throws IOException {
        return new SSLServerSocketImpl(context);
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        // 50 is the backlog when the caller gives none, and a null address binds to the wildcard
        // address.
        return createServerSocket(port, 50, null);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return createServerSocket(port, backlog, null);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
        // Building the socket unbound and binding it afterwards keeps a single construction path
        // for every overload.
        ServerSocket socket = createServerSocket();
        socket.bind(new InetSocketAddress(address, port), backlog);
        return socket;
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
