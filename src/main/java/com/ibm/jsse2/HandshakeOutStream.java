/*
 * Builds a handshake body in memory with big-endian integer helpers; HandshakeMessage copies it
 * into a record afterwards.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;

/** Collects the body of a handshake message. */
final class HandshakeOutStream extends ByteArrayOutputStream {

    void putInt8(int value) {
        write(value);
    }

    /** An unsigned integer of the given number of bytes. */
    void putInt(int value, int bytes) {
        // Writes the high byte first, and each write keeps only the low eight bits, so
        // putInt(1806, 3) gives 0x00, 0x07, 0x0E.
        for (int shift = 8 * (bytes - 1); shift >= 0; shift -= 8) {
            write(value >> shift);
        }
    }

    /** A vector with a 16-bit length. */
    void putBytes(byte[] bytes) {
        putInt(bytes.length, 2);
        write(bytes, 0, bytes.length);
    }
}
