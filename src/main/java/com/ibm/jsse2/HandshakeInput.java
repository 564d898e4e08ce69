/*
 * Reads big-endian handshake fields from a message body held in memory. Whenever a field would run
 * past the end it throws SSLProtocolException, instead of returning -1 or short data.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;

import javax.net.ssl.SSLProtocolException;

/** The body of one handshake message, read field by field. */
final class HandshakeInput extends ByteArrayInputStream {

    HandshakeInput(byte[] body) {
        super(body);
    }

    int readByte() throws SSLProtocolException {
        if (available() < 1) {
            throw new SSLProtocolException("Handshake message too short");
        }
        return read();
    }

    /** An unsigned integer of the given number of bytes. */
    int readInt(int bytes) throws SSLProtocolException {
        int value = 0;
        for (int i = 0; i < bytes; i++) {
            // Big-endian: the bytes 0x01, 0x00, 0x00 read with bytes = 3 give 65536.
            value = (value << 8) | readByte();
        }
        return value;
    }

    byte[] readBytes(int length) throws SSLProtocolException {
        // Checked up front, so the read below always fills the whole array.
        if (length > available()) {
            throw new SSLProtocolException("Handshake message too short");
        }
        byte[] bytes = new byte[length];
        read(bytes, 0, length);
        return bytes;
    }

    /** A vector with a 16-bit length. */
    byte[] readVector() throws SSLProtocolException {
        return readBytes(readInt(2));
    }
}
