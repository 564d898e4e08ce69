/*
 * Subclasses supply their type, body length and body, and write frames them in a record as one
 * type byte, a 3-byte length and then the body. The body is built in a HandshakeOutStream and
 * copied into the record afterwards.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;

/** A handshake message: its type, body length and body. */
abstract class HandshakeMessage {

    static final Debug debug = Debug.getInstance("handshake");

    abstract int getMessageType();

    abstract int getMessageLength();

    abstract void send(HandshakeOutStream s) throws IOException;

    abstract void print(PrintStream s) throws IOException;

    /** Writes the body into a record. */
    void send(OutputRecord r) throws IOException {
        HandshakeOutStream s = new HandshakeOutStream();
        send(s);
        s.writeTo(r);
    }

    /** Writes the message, its four byte header and its body, into a record. */
    void write(OutputRecord r) throws IOException {
        // Only the low byte of each argument is kept, so 70000 (0x011170) goes out as 0x01, 0x11,
        // 0x70.
        int length = getMessageLength();
        r.putInt8(getMessageType());
        r.putInt8(length >> 16);
        r.putInt8(length >> 8);
        r.putInt8(length);
        send(r);
    }
}
