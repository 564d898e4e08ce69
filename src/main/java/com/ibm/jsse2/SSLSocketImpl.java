/*
 * Runs TLS over an existing plain socket by moving bytes between the engine and that socket's
 * streams. The two anonymous streams, startHandshake and close all lock this object, so a
 * handshake, a read, a write and a close never overlap. Outbound bytes always go through send,
 * which wraps into netOut and writes the whole result at once. Inbound bytes always go through
 * receive, which fills netIn from the plain socket until the engine can unwrap a whole record into
 * appIn. Connection and address getters go to the plain socket; protocol settings go to the
 * engine.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * A TLS socket layered over a plain TCP socket: this provider's engine runs
 * over the plain socket's streams. The handshake starts with startHandshake,
 * or with the first read or write.
 */
final class SSLSocketImpl extends SSLSocket {

    /**
     * Has no remaining bytes, so wrapping it produces only handshake or closing records.
     */
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    private final Socket transport;
    private final boolean autoClose;
    private final SSLEngineImpl engine;
    private final List<HandshakeCompletedListener> listeners = new ArrayList<>();
    // received records, and their application data; both kept ready to read
    private final ByteBuffer netIn;
    private final ByteBuffer appIn;
    /**
     * Kept in write mode: send clears it before each wrap, then writes out the position bytes.
     */
    private final ByteBuffer netOut;
    private boolean handshaken;
    private boolean closed;

    private final InputStream input = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            // The mask turns a byte of 0xFF into 255, so it cannot be mistaken for -1, the
            // end-of-stream value.
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            synchronized (SSLSocketImpl.this) {
                if (!handshaken) {
                    startHandshake();
                }
                // Loops because one receive can unwrap a record with no application data, such as
                // a handshake or alert record.
                while (!appIn.hasRemaining()) {
                    // Reports end of stream only after the engine has taken the peer's close and
                    // appIn is drained.
                    if (engine.isInboundDone()) {
                        return -1;
                    }
                    receive();
                }
                // Returns at most what is buffered. With len 100 and 40 bytes in appIn, the call
                // returns 40 and the rest of b is left untouched.
                int n = Math.min(len, appIn.remaining());
                appIn.get(b, off, n);
                return n;
            }
        }
    };

    private final OutputStream output = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            synchronized (SSLSocketImpl.this) {
                if (!handshaken) {
                    startHandshake();
                }
                ByteBuffer data = ByteBuffer.wrap(b, off, len);
                // One wrap may take only part of the data, up to one record, so wrapping repeats
                // until all of it is consumed.
                while (data.hasRemaining()) {
                    // CLOSED means the outbound side has been shut, for example by close, so the
                    // rest of the data cannot go out.
                    if (send(data).getStatus() == Status.CLOSED) {
                        throw new SocketException("Socket closed");
                    }
                }
            }
        }
    };

    SSLSocketImpl(SSLContextImpl context, Socket transport, String host, int port, boolean autoClose, boolean clientMode) {
        this.transport = transport;
        this.autoClose = autoClose;
        this.engine = new SSLEngineImpl(context, host, port);
        engine.setUseClientMode(clientMode);
        SSLSession session = engine.getSession();
        // flip on a fresh buffer sets its limit to zero, so netIn and appIn start empty, in the
        // read mode the rest of the class expects.
        netIn = ByteBuffer.allocate(session.getPacketBufferSize()).flip();
        appIn = ByteBuffer.allocate(session.getApplicationBufferSize()).flip();
        netOut = ByteBuffer.allocate(session.getPacketBufferSize());
    }

    /** Runs the handshake; where it fails, the alert the engine made goes out first. */
    @Override
    public synchronized void startHandshake() throws IOException {
        engine.beginHandshake();
        try {
            // NEED_WRAP sends the engine's next flight. Every other status reads and unwraps one
            // more record from the peer.
            while (engine.getHandshakeStatus() != HandshakeStatus.NOT_HANDSHAKING) {
                if (engine.getHandshakeStatus() == HandshakeStatus.NEED_WRAP) {
                    send(EMPTY);
                } else {
                    receive();
                }
            }
        } catch (SSLException e) {
            // Sends the alert records the failed engine still holds before the exception leaves,
            // so the peer learns why the handshake stopped.
            while (engine.getHandshakeStatus() == HandshakeStatus.NEED_WRAP) {
                send(EMPTY);
            }
            throw e;
        }
        // The loop also ends when the peer closes mid-handshake; a closed side means the handshake
        // did not complete.
        if (engine.isInboundDone() || engine.isOutboundDone()) {
            throw new SSLHandshakeException("The connection closed during the handshake");
        }
        handshaken = true;
    }

    /** Wraps what the engine has to send, and the data, and writes the records. */
    private SSLEngineResult send(ByteBuffer data) throws IOException {
        netOut.clear();
        SSLEngineResult result = engine.wrap(data, netOut);
        // After wrap, position is the number of record bytes produced. When it is zero, the write
        // sends nothing.
        transport.getOutputStream().write(netOut.array(), 0, netOut.position());
        return result;
    }

    /** Unwraps one record into appIn, reading from the plain socket until it is whole. */
    private void receive() throws IOException {
        // compact moves unread plaintext to the front and puts appIn in write mode, so unwrap
        // appends after it.
        appIn.compact();
        try {
            while (engine.unwrap(netIn, appIn).getStatus() == Status.BUFFER_UNDERFLOW) {
                // compact keeps the bytes of a partial record and frees the rest of the array for
                // the read. flip then sets the limit to the kept count, and the line after the
                // check adds the bytes read. With 5 bytes kept and 100 read, position is 0 and the
                // limit is 105.
                netIn.compact();
                int n = transport.getInputStream().read(netIn.array(), netIn.position(), netIn.remaining());
                netIn.flip();
                // Checked after the flip, so netIn is back in read mode even when the peer's end
                // of stream throws.
                if (n < 0) {
                    throw new EOFException("Connection closed by the peer");
                }
                netIn.limit(netIn.limit() + n);
            }
        } finally {
            // Runs on every exit, so appIn is always left in read mode for the input stream.
            appIn.flip();
        }
    }

    @Override
    public InputStream getInputStream() {
        return input;
    }

    @Override
    public OutputStream getOutputStream() {
        return output;
    }

    /** Sends close_notify, then closes the plain socket where it was asked to. */
    @Override
    public synchronized void close() throws IOException {
        // A second call returns here, so close_notify goes out at most once.
        if (closed) {
            return;
        }
        closed = true;
        try {
            engine.closeOutbound();
            // close_notify is sent only over a plain socket that is connected and still open; an
            // unconnected socket has no peer to send it to.
            if (transport.isConnected() && !transport.isClosed()) {
                send(EMPTY);
            }
        } catch (IOException e) {
            // the peer is gone; the plain socket still closes
        } finally {
            // With autoClose false, the plain socket stays open for its owner to keep using or to
            // close.
            if (autoClose) {
                transport.close();
            }
        }
    }

    @Override
    public synchronized boolean isClosed() {
        return closed || transport.isClosed();
    }

    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        // Connecting does not start the handshake; the first read, write or startHandshake starts
        // it.
        transport.connect(endpoint, timeout);
    }

    @Override
    public boolean isConnected() {
        return transport.isConnected();
    }

    @Override
    public InetAddress getInetAddress() {
        return transport.getInetAddress();
    }

    @Override
    public int getPort() {
        return transport.getPort();
    }

    @Override
    public InetAddress getLocalAddress() {
        return transport.getLocalAddress();
    }

    @Override
    public int getLocalPort() {
        return transport.getLocalPort();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        transport.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return transport.getSoTimeout();
    }

    @Override
    public SSLSession getSession() {
        return engine.getSession();
    }

    @Override
    public synchronized void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        listeners.add(listener);
    }

    @Override
    public synchronized void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        // Removing a listener that was never added, or removing it a second time, throws.
        if (!listeners.remove(listener)) {
            throw new IllegalArgumentException("listener not registered");
        }
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return engine.getSupportedCipherSuites();
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return engine.getEnabledCipherSuites();
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        engine.setEnabledCipherSuites(suites);
    }

    @Override
    public String[] getSupportedProtocols() {
        return engine.getSupportedProtocols();
    }

    @Override
    public String[] getEnabledProtocols() {
        return engine.getEnabledProtocols();
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        engine.setEnabledProtocols(protocols);
    }

    @Override
    public void setUseClientMode(boolean mode) {
        engine.setUseClientMode(mode);
    }

    @Override
    public boolean getUseClientMode() {
        return engine.getUseClientMode();
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        engine.setNeedClientAuth(need);
    }

    @Override
    public boolean getNeedClientAuth() {
        return engine.getNeedClientAuth();
    }

    @Override
    public void setWantClientAuth(boolean want) {
        engine.setWantClientAuth(want);
    }

    @Override
    public boolean getWantClientAuth() {
        return engine.getWantClientAuth();
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        engine.setEnableSessionCreation(flag);
    }

    @Override
    public boolean getEnableSessionCreation() {
        return engine.getEnableSessionCreation();
    }
}
