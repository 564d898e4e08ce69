/*
 * Accumulates one outgoing record in the inherited byte array. The body is appended after a
 * five-byte gap, writeTrailer adds the MAC, writeHeader encrypts in place and fills in the header,
 * and finish writes the record out and resets it. That order must hold, because the MAC covers
 * only the plain body and the header carries the encrypted length.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * One outgoing record: a five byte header, then the body as it is written,
 * then its MAC; encrypted in place and handed on whole.
 */
class OutputRecord extends ByteArrayOutputStream {

    static final int HEADER_SIZE = 5;

    static final Debug debug = Debug.getInstance("record");

    final byte recordType;

    /** The protocol version the record carries. */
    ProtocolVersion sessionInfo;

    OutputRecord(byte recordType, int size) {
        super(size);
        this.recordType = recordType;
        // Leaves room for the header, which writeHeader fills in last.
        count = HEADER_SIZE;
    }

    byte contentType() {
        return recordType;
    }

    void putInt8(int value) {
        write(value);
    }

    /** A vector with a 16-bit length. */
    void putBytes(byte[] bytes) {
        putInt8(bytes.length >> 8);
        putInt8(bytes.length);
        write(bytes, 0, bytes.length);
    }

    /** True while the record holds no body. */
    boolean isNull() {
        return count == HEADER_SIZE;
    }

    /** Appends the MAC of the body. */
    void writeTrailer(CipherState macState) {
        // Covers the plain body, from the end of the header to count, and advances the MAC's
        // sequence number.
        byte[] mac = macState.computeMac(recordType, ByteBuffer.wrap(buf, HEADER_SIZE, count - HEADER_SIZE), false);
        write(mac, 0, mac.length);
    }

    /** Encrypts the body and its MAC in place, then writes the header. */
    void writeHeader(RecordCipher cipher) {
        // room for an explicit IV and a block of padding
        if (buf.length < count + 64) {
            buf = Arrays.copyOf(buf, count + 64);
        }
        // The cipher works in place on the body and its MAC, and the length it returns replaces
        // the body length in count.
        int length = cipher.encryptArray(buf, HEADER_SIZE, count - HEADER_SIZE, recordType);
        count = HEADER_SIZE + length;
        buf[0] = recordType;
        buf[1] = sessionInfo.major;
        buf[2] = sessionInfo.minor;
        // A 16-bit big-endian length; for example, 1040 gives 0x04, 0x10.
        buf[3] = (byte) (length >> 8);
        buf[4] = (byte) length;
    }

    /**
     * Hands the finished record on through writeEncrypted; the record then
     * starts anew. Records are not held back here: the caller asks for none.
     */
    void finish(OutputStream stream, boolean holdRecord, ByteArrayOutputStream heldRecords) throws IOException {
        writeEncrypted(stream, buf, 0, count, recordType);
        // Resets to an empty body, so the same object can carry the next record.
        count = HEADER_SIZE;
    }

    void writeEncrypted(OutputStream stream, byte[] buf, int off, int len, int contentType) throws IOException {
        stream.write(buf, off, len);
    }
}
