/*
 * Collects one record from a stream into a fixed buffer and checks its header, then decrypts the
 * body in place and strips its MAC, so the plaintext can be read through the inherited stream
 * methods. read must come before finishRecord: read leaves pos and count around the whole body,
 * and finishRecord narrows count to the data alone. Every read reuses the same buffer, so a
 * record's bytes stay valid only until the next read.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * Reads one record at a time into buf: the five byte header, then the body,
 * which finishRecord decrypts and checks. The body is then read from pos
 * to count.
 */
class RecordReader extends ByteArrayInputStream {

    static final int HEADER_SIZE = 5;

    // the largest body: 2^14 bytes of data, with room for MAC, IV and padding
    private static final int MAX_BODY = 16384 + 2048;

    // An SSLv2 ERROR message, NO-CIPHER-ERROR: the answer to SSLv2 hellos.
    private static final byte[] V2_NO_CIPHER = { (byte) 0x80, 3, 0, 0, 1 };

    static final Debug debug = Debug.getInstance("record");

    /**
     * unwrap treats records of type 23 as application data only once this is set.
     */
    boolean handshakeStarted;

    RecordReader() {
        // Sized so the largest header plus body fits. pos = count = 0 means nothing is readable
        // until read runs.
        super(new byte[HEADER_SIZE + MAX_BODY], 0, 0);
    }

    byte contentType() {
        return buf[0];
    }

    /**
     * Refuses a version outside SSLv3 to TLSv1.2. An SSLv2 hello may offer
     * any later version, from which the server chooses.
     */
    void checkVersion(ProtocolVersion version, boolean v2Hello) throws SSLException {
        // Example: (3, 4) has value 772, so it is refused in a normal record but allowed in an
        // SSLv2 hello. (2, 0) has value 512 and is always refused.
        if (version.value < ProtocolVersion.SSL30.value
                || (!v2Hello && version.value > ProtocolVersion.TLS12.value)) {
            throw new SSLProtocolException("Unsupported record version " + version);
        }
    }

    /**
     * Reads one record. SSLv2 hellos are answered through writeRecord and
     * refused: this provider speaks no SSLv2.
     */
    void read(InputStream in, OutputStream out) throws IOException {
        readFully(in, 0, HEADER_SIZE);
        // A set high bit in the first byte marks an SSLv2-format header rather than a content
        // type. The reply is written before the exception is thrown.
        if ((buf[0] & 0x80) != 0) {
            writeRecord(out, V2_NO_CIPHER, 0, V2_NO_CIPHER.length);
            throw new SSLException("SSLv2 hellos are not supported");
        }
        checkVersion(ProtocolVersion.of(buf[1], buf[2]), false);
        // Big-endian length from bytes 3 and 4: 0x40 0x00 gives 16384 and passes, while 0x48 0x01
        // gives 18433, above MAX_BODY of 18432, and is refused before any body byte is read.
        int length = ((buf[3] & 0xff) << 8) | (buf[4] & 0xff);
        if (length > MAX_BODY) {
            throw new SSLProtocolException("Record too long: " + length);
        }
        readFully(in, HEADER_SIZE, length);
        // pos and count now frame the still encrypted body.
        pos = HEADER_SIZE;
        count = HEADER_SIZE + length;
    }

    private void readFully(InputStream in, int offset, int length) throws IOException {
        // Loops because read may return fewer bytes than asked. A -1 before length bytes have
        // arrived means the stream ended mid-record.
        for (int n; length > 0; offset += n, length -= n) {
            n = in.read(buf, offset, length);
            if (n < 0) {
                throw new EOFException("Record cut short");
            }
        }
    }

    /**
     * Decrypts the body in place and checks its MAC, which it then drops. A
     * bad padding is reported only after the MAC has been computed.
     */
    void finishRecord(CipherState macState, RecordCipher cipher) throws BadPaddingException {
        int macLength = macState.macLength();
        BadPaddingException failure = null;
        int length;
        try {
            // decryptArray returns the plaintext length, MAC included. On a padding failure the
            // full body length is used instead, so the MAC is still computed over the whole body.
            length = cipher.decryptArray(buf, HEADER_SIZE, count - HEADER_SIZE, macLength, contentType());
        } catch (BadPaddingException e) {
            failure = e;
            length = count - HEADER_SIZE;
        }
        // Example: a 64 byte body that decrypts to 52 bytes with a 20 byte MAC leaves 32 data
        // bytes, compared with the MAC at buf[37..57), and count becomes 37.
        length -= macLength;
        if (length < 0) {
            throw new BadPaddingException("Record shorter than its MAC");
        }
        // A padding failure takes precedence: a MAC mismatch is recorded only when no failure came
        // before it.
        if (!checkMac(contentType(), buf, HEADER_SIZE, length, macState, false) && failure == null) {
            failure = new BadPaddingException("Bad record MAC");
        }
        if (failure != null) {
            throw failure;
        }
        pos = HEADER_SIZE;
        count = HEADER_SIZE + length;
    }

    /** The number of bytes a dummy MAC covers: those the padding took from the record. */
    int paddedLength(CipherState macState, int encryptedSize, int dataLength) {
        // Example: 64 encrypted bytes, a 20 byte MAC and 32 data bytes give 12. The result is
        // never below 0.
        return Math.max(0, encryptedSize - macState.macLength() - dataLength);
    }

    /**
     * Computes the MAC of the data and, unless it is a dummy computation,
     * compares it with the MAC that follows the data.
     */
    boolean checkMac(byte contentType, byte[] data, int offset, int length, CipherState macState, boolean dummy) {
        byte[] mac = macState.computeMac(contentType, ByteBuffer.wrap(data, offset, length), dummy);
        // A dummy computation always reports a match. Otherwise the computed MAC is compared,
        // through MessageDigest.isEqual, with the mac.length bytes right after the data.
        return dummy || MessageDigest.isEqual(mac, Arrays.copyOfRange(data, offset + length, offset + length + mac.length));
    }

    void writeRecord(OutputStream stream, byte[] buf, int off, int len) throws IOException {
        stream.write(buf, off, len);
    }

    static String contentTypeName(byte contentType) {
        // Names the four record content types. Any other value is shown as its signed number, so
        // 0xff appears as content type -1.
        switch (contentType) {
        case 20:
            return "change_cipher_spec";
        case 21:
            return "alert";
        case 22:
            return "handshake";
        case 23:
            return "application_data";
        default:
            return "content type " + contentType;
        }
    }
}
