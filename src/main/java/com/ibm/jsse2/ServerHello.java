/*
 * Builds the server's hello in one of two ways: fresh, with 32 random bytes, an empty session id
 * and compression 0, or by parsing the peer's message. send writes the fields in the same order
 * that the parsing constructor reads them.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;

/** The ServerHello: the version and the suite the server chose. */
final class ServerHello extends HandshakeMessage {

    final ProtocolVersion version;
    private final byte[] random;
    private final byte[] sessionId;
    final CipherSuite cipherSuite;
    private final int compressionMethod;

    ServerHello(ProtocolVersion version, SecureRandom secureRandom, CipherSuite cipherSuite) {
        this.version = version;
        this.random = new byte[32];
        secureRandom.nextBytes(random);
        // Hellos built here carry an empty session id, so they offer no session to resume.
        this.sessionId = new byte[0];
        this.cipherSuite = cipherSuite;
        this.compressionMethod = 0;
    }

    /** Parses a ServerHello; its extensions are skipped. */
    ServerHello(HandshakeInput input) throws IOException {
        version = ProtocolVersion.of((byte) input.readByte(), (byte) input.readByte());
        random = input.readBytes(32);
        sessionId = input.readBytes(input.readByte());
        cipherSuite = CipherSuite.of((byte) input.readByte(), (byte) input.readByte());
        compressionMethod = input.readByte();
    }

    @Override
    int getMessageType() {
        // 2 is the TLS handshake type number for ServerHello.
        return 2;
    }

    @Override
    int getMessageLength() {
        // Two version bytes, 32 random bytes, one length byte, the session id, two suite bytes and
        // one compression byte; that is 38 with an empty session id.
        return 2 + random.length + 1 + sessionId.length + 2 + 1;
    }

    @Override
    void send(HandshakeOutStream s) throws IOException {
        s.putInt8(version.major);
        s.putInt8(version.minor);
        s.write(random);
        s.putInt8(sessionId.length);
        s.write(sessionId);
        s.putInt(cipherSuite.id, 2);
        s.putInt8(compressionMethod);
    }

    @Override
    void print(PrintStream s) {
        s.println("*** ServerHello, " + version + ", cipher suite: " + cipherSuite);
    }
}
