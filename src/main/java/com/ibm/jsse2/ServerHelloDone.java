/*
 * A handshake message with type 14, the TLS number for ServerHelloDone, and a zero-length body
 * that send leaves empty.
 */
package com.ibm.jsse2;

import java.io.PrintStream;

/** The ServerHelloDone: the server's hello messages are complete. It has no body. */
final class ServerHelloDone extends HandshakeMessage {

    @Override
    int getMessageType() {
        return 14;
    }

    @Override
    int getMessageLength() {
        return 0;
    }

    @Override
    void send(HandshakeOutStream s) {
    }

    @Override
    void print(PrintStream s) {
        s.println("*** ServerHelloDone");
    }
}
