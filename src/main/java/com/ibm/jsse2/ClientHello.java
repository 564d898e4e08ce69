/*
 * Builds the client's hello with a fresh 32-byte random, an empty session id and only the null
 * compression method, or parses a received hello. getMessageLength and send must describe the same
 * bytes, since HandshakeMessage.write puts the length in the header before send runs.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;

/** The ClientHello: the client's highest version, its random and the suites it offers. */
final class ClientHello extends HandshakeMessage {

    final ProtocolVersion version;
    private final byte[] random;
    private final byte[] sessionId;
    final CipherSuiteList cipherSuites;
    private final byte[] compressionMethods;

    ClientHello(ProtocolVersion version, SecureRandom secureRandom, CipherSuiteList cipherSuites) {
        this.version = version;
        this.random = new byte[32];
        secureRandom.nextBytes(random);
        this.sessionId = new byte[0];
        this.cipherSuites = cipherSuites;
        this.compressionMethods = new byte[] { 0 };
    }

    /** Parses a ClientHello; its extensions are skipped. */
    ClientHello(HandshakeInput input) throws IOException {
        // Reads the two version bytes in order, major then minor.
        version = ProtocolVersion.of((byte) input.readByte(), (byte) input.readByte());
        random = input.readBytes(32);
        // The session id and the compression list each carry a one-byte length.
        sessionId = input.readBytes(input.readByte());
        cipherSuites = new CipherSuiteList(input);
        compressionMethods = input.readBytes(input.readByte());
    }

    @Override
    int getMessageType() {
        return 1;
    }

    @Override
    int getMessageLength() {
        // Counts two bytes per suite plus two for the list length, which must match what
        // cipherSuites writes. Three suites, no session id and one compression method give 2 + 32
        // + 1 + 0 + 2 + 6 + 1 + 1 = 45.
        return 2 + random.length + 1 + sessionId.length + 2 + 2 * cipherSuites.size() + 1 + compressionMethods.length;
    }

    @Override
    void send(HandshakeOutStream s) throws IOException {
        s.putInt8(version.major);
        s.putInt8(version.minor);
        s.write(random);
        s.putInt8(sessionId.length);
        s.write(sessionId);
        cipherSuites.writeTo(s);
        s.putInt8(compressionMethods.length);
        s.write(compressionMethods);
    }

    @Override
    void print(PrintStream s) {
        s.println("*** ClientHello, " + version + ", cipher suites: " + cipherSuites);
    }
}
