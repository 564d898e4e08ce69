/*
 * Listens like a plain server socket, but returns each accepted connection as an SSLSocketImpl. An
 * engine that this class uses only as a store holds the protocols, suites, client-auth flags and
 * mode, and every getter and setter here goes to it. accept copies those settings onto each new
 * socket, so a setting changed after a connection is accepted applies only to later connections.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * A server socket whose accepted sockets run this provider's engine, with the
 * settings made here. An engine holds those settings.
 */
final class SSLServerSocketImpl extends SSLServerSocket {

    private final SSLContextImpl context;
    /**
     * Holds settings only; no record data passes through this engine.
     */
    private final SSLEngineImpl settings;

    SSLServerSocketImpl(SSLContextImpl context) throws IOException {
        this.context = context;
        this.settings = new SSLEngineImpl(context);
    }

    @Override
    public Socket accept() throws IOException {
        // super.accept returns the plain TCP socket. The layered socket owns it (autoClose true)
        // and gets no host name, only the peer's port.
        Socket socket = super.accept();
        SSLSocket accepted = new SSLSocketImpl(context, socket, null, socket.getPort(), true, settings.getUseClientMode());
        // Copies the protocols, suites and client-auth flags onto the new socket's engine.
        // SSLParameters does not carry session creation, so the next line copies that flag
        // separately.
        accepted.setSSLParameters(settings.getSSLParameters());
        accepted.setEnableSessionCreation(settings.getEnableSessionCreation());
        return accepted;
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return settings.getEnabledCipherSuites();
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        settings.setEnabledCipherSuites(suites);
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return settings.getSupportedCipherSuites();
    }

    @Override
    public String[] getSupportedProtocols() {
        return settings.getSupportedProtocols();
    }

    @Override
    public String[] getEnabledProtocols() {
        return settings.getEnabledProtocols();
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        settings.setEnabledProtocols(protocols);
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        settings.setNeedClientAuth(need);
    }

    @Override
    public boolean getNeedClientAuth() {
        return settings.getNeedClientAuth();
    }

    @Override
    public void setWantClientAuth(boolean want) {
        settings.setWantClientAuth(want);
    }

    @Override
    public boolean getWantClientAuth() {
        return settings.getWantClientAuth();
    }

    @Override
    public void setUseClientMode(boolean mode) {
        settings.setUseClientMode(mode);
    }

    @Override
    public boolean getUseClientMode() {
        return settings.getUseClientMode();
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        settings.setEnableSessionCreation(flag);
    }

    @Override
    public boolean getEnableSessionCreation() {
        return settings.getEnableSessionCreation();
    }
}
