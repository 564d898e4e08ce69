/*
 * Computes the per-record MAC for one direction, keyed once by the constructor and paired with a
 * sequence counter that every real MAC advances. OutputRecord.writeTrailer calls computeMac on the
 * finished record body.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * The MAC state of one direction of a connection: none before keys exist,
 * then TLS's HMAC over sequence number, type, version, length and data.
 */
final class CipherState {

    private final ProtocolVersion version;
    private final Mac mac;
    private final SequenceCounter sequence = new SequenceCounter();

    /** The state without a MAC. */
    CipherState() {
        this.version = ProtocolVersion.NONE;
        this.mac = null;
    }

    /** A keyed state: the key's algorithm names the HMAC, e.g. HmacSHA1. */
    CipherState(ProtocolVersion version, SecretKey key) throws GeneralSecurityException {
        this.version = version;
        this.mac = Mac.getInstance(key.getAlgorithm());
        mac.init(key);
    }

    int macLength() {
        return mac == null ? 0 : mac.getMacLength();
    }

    /**
     * The MAC of the buffer's remaining bytes, which it consumes. A dummy
     * computation leaves the sequence number where it is.
     */
    byte[] computeMac(byte contentType, ByteBuffer data, boolean dummy) {
        // With no MAC the data is still marked consumed, so callers see the same buffer state
        // either way.
        if (mac == null) {
            data.position(data.limit());
            return new byte[0];
        }
        int length = data.remaining();
        mac.update(sequence.current());
        // The body length goes in as two big-endian bytes; for example, 300 gives 0x01, 0x2C.
        mac.update(new byte[] { contentType, version.major, version.minor, (byte) (length >> 8), (byte) length });
        mac.update(data);
        // A dummy computation therefore does not shift the sequence number that the next real
        // record's MAC covers.
        if (!dummy) {
            sequence.next();
        }
        return mac.doFinal();
    }
}
