/*
 * Exercises the record layer below the engine. RecordCipher encrypts and decrypts record bodies in
 * array and buffer form, and RecordWriter builds records into a caller's buffer or the engine's
 * outputSink. AppDataRecordReader splits a byte buffer back into records and checks them with
 * CipherState MACs. Writers and readers are created directly on an engine that never handshakes,
 * with versions and flags set by hand, and each side's ciphers and MACs come from the same fixed
 * keys so that what is written can be read. The last test runs close_notify through two engines in
 * both directions.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

import org.junit.Test;

public class RecordLayerTest {

    /**
     * Thirteen ASCII bytes; the record sizes worked out below depend on this length.
     */
    private static final byte[] DATA = "thirteen byte".getBytes(StandardCharsets.US_ASCII);
    private static final SecretKey AES = new SecretKeySpec(new byte[16], "AES");
    private static final SecretKey HMAC = new SecretKeySpec(new byte[20], "HmacSHA1");
    private static final IvParameterSpec IV = new IvParameterSpec(new byte[16]);

    /** Encrypts DATA in the array, then in the buffer form, and decrypts both. */
    private static void roundTrip(ProtocolVersion version, CipherSuite.Spec spec, IvParameterSpec iv) throws Exception {
        // RC4 gets a key of its own algorithm name; the CBC runs use AES.
        SecretKey key = spec == CipherSuite.RC4 ? new SecretKeySpec(new byte[16], "RC4") : AES;
        // The same cipher objects serve both the array and the buffer round trip. Any state
        // carried from one record to the next (the RC4 keystream, or the CBC chaining under TLS
        // 1.0, which takes its IV here) must therefore advance alike on both sides.
        RecordCipher encrypt = RecordCipher.create(version, spec, key, iv, null, true);
        RecordCipher decrypt = RecordCipher.create(version, spec, key, iv, null, false);
        // The array is 64 bytes so the encrypted record can grow past the 13 plaintext bytes in
        // place. encryptArray returns the new length and decryptArray the plaintext length.
        byte[] record = Arrays.copyOf(DATA, 64);
        int length = encrypt.encryptArray(record, 0, DATA.length, (byte) 23);
        assertFalse(Arrays.equals(DATA, Arrays.copyOf(record, DATA.length)));
        assertEquals(DATA.length, decrypt.decryptArray(record, 0, length, 0, (byte) 23));
        assertArrayEquals(DATA, Arrays.copyOf(record, DATA.length));

        // The buffer holds DATA between position 0 and limit 13; the flips after each call expect
        // the call to leave the position just after its output.
        ByteBuffer buffer = ByteBuffer.allocate(64).put(DATA).flip();
        encrypt.encryptBuffer(buffer, (byte) 23);
        buffer.flip();
        assertEquals(DATA.length, decrypt.decryptBuffer(buffer, 0, (byte) 23));
        buffer.flip();
        assertEquals(ByteBuffer.wrap(DATA), buffer);
    }

    @Test
    public void recordCiphersRoundTrip() throws Exception {
        roundTrip(ProtocolVersion.TLS10, CipherSuite.AES_CBC, IV);
        roundTrip(ProtocolVersion.TLS12, CipherSuite.AES_CBC, null);
        roundTrip(ProtocolVersion.TLS12, CipherSuite.RC4, null);
        // A null spec gives back the shared nullCipher instance, not a new object.
        assertSame(RecordCipher.nullCipher, RecordCipher.create(ProtocolVersion.TLS12, CipherSuite.NULL_SPEC, null, null, null, true));
    }

    @Test
    public void flippedPaddingByteIsRefused() throws Exception {
        byte[] record = Arrays.copyOf(DATA, 64);
        int length = RecordCipher.create(ProtocolVersion.TLS10, CipherSuite.AES_CBC, AES, IV, null, true)
                .encryptArray(record, 0, DATA.length, (byte) 23);
        // the IV's last byte flips the last byte of the first block: a padding byte
        byte[] flipped = new byte[16];
        flipped[15] = 1;
        RecordCipher decrypt = RecordCipher.create(ProtocolVersion.TLS10, CipherSuite.AES_CBC, AES, new IvParameterSpec(flipped), null, false);
        // The altered padding must surface as BadPaddingException from decryptArray rather than as
        // returned data.
        assertThrows(BadPaddingException.class, () -> decrypt.decryptArray(record, 0, length, 0, (byte) 23));
    }

    /**
     * Builds a writer for one content type on the engine, with its sessionInfo field set to the
     * version directly so that no handshake is needed.
     */
    private static RecordWriter writer(SSLEngineImpl engine, int contentType, ProtocolVersion version) {
        RecordWriter writer = new RecordWriter((byte) contentType, engine);
        writer.sessionInfo = version;
        return writer;
    }

    /** A reader past the first handshake record, which takes application data. */
    private static AppDataRecordReader reader(SSLEngineImpl engine) {
        AppDataRecordReader reader = new AppDataRecordReader(engine);
        reader.handshakeStarted = true;
        return reader;
    }

    /**
     * A context without key or trust managers is enough, since these tests never authenticate.
     */
    private static SSLEngineImpl engine() throws Exception {
        return (SSLEngineImpl) TestSupport.context(null, null).createSSLEngine();
    }

    @Test
    public void engineRecordsCarryApplicationData() throws Exception {
        SSLEngineImpl engine = engine();
        RecordWriter writer = writer(engine, 23, ProtocolVersion.TLS10);
        ByteBuffer net = ByteBuffer.allocate(1024);
        // The 13 bytes come in two buffers of 4 and 9 bytes; a length of 0 afterwards shows
        // writeAppData took both.
        OutputFragment fragment = new OutputFragment(new ByteBuffer[] { ByteBuffer.wrap(DATA, 0, 4), ByteBuffer.wrap(DATA, 4, 9) }, 0, 2, net);
        RecordCipher encrypt = RecordCipher.create(ProtocolVersion.TLS10, CipherSuite.AES_CBC, AES, IV, null, true);
        // One CipherState serves both the data and the alert writes, so the reader must likewise
        // use a single state across the records, in the same order.
        CipherState writeMac = new CipherState(ProtocolVersion.TLS10, HMAC);
        writer.writeAppData(fragment, writeMac, encrypt);
        assertEquals(0, fragment.length());
        // then an alert, through the record sink
        RecordWriter alert = writer(engine, 21, ProtocolVersion.TLS10);
        alert.putInt8(1);
        alert.putInt8(0);
        alert.finishRecord(writeMac, encrypt);
        // finishRecord leaves the alert record in the engine's outputSink. It is appended after
        // the data records, then net is flipped for reading.
        net.put(engine.outputSink.poll()).flip();

        AppDataRecordReader reader = reader(engine);
        CipherState mac = new CipherState(ProtocolVersion.TLS10, HMAC);
        RecordCipher decrypt = RecordCipher.create(ProtocolVersion.TLS10, CipherSuite.AES_CBC, AES, IV, null, false);
        ByteBuffer first = reader.decrypt(mac, decrypt, reader.unwrapAppData(net));
        ByteBuffer rest = reader.decrypt(mac, decrypt, reader.unwrapAppData(net));
        // Under TLS 1.0 CBC the writer split the data into a record of one byte and one of twelve;
        // each unwrapAppData call takes one record.
        assertEquals(ByteBuffer.wrap(DATA, 0, 1), first);
        assertEquals(ByteBuffer.wrap(DATA, 1, 12), rest);
        // The alert record gives no application data; the reader then reports its content type and
        // holds the two alert bytes.
        assertEquals(0, reader.decrypt(mac, decrypt, reader.unwrapAppData(net)).remaining());
        assertEquals(21, reader.contentType());
        assertArrayEquals(new byte[] { 1, 0 }, reader.readAllBytes());
        assertFalse(net.hasRemaining());
    }

    @Test
    public void flippedMacByteIsRefused() throws Exception {
        SSLEngineImpl engine = engine();
        RecordWriter writer = writer(engine, 23, ProtocolVersion.TLS12);
        ByteBuffer net = ByteBuffer.allocate(1024);
        CipherState mac = new CipherState(ProtocolVersion.TLS12, HMAC);
        // Two application data records go straight into net; the handshake record goes through
        // outputSink and lands after them.
        for (int i = 0; i < 2; i++) {
            writer.writeAppData(new OutputFragment(new ByteBuffer[] { ByteBuffer.wrap(DATA) }, 0, 1, net), mac, RecordCipher.nullCipher);
        }
        RecordWriter handshake = writer(engine, 22, ProtocolVersion.TLS12);
        handshake.write(DATA, 0, DATA.length);
        handshake.finishRecord(mac, RecordCipher.nullCipher);
        net.put(engine.outputSink.poll()).flip();
        // three records of 38 bytes: header, data, MAC; the sequence number makes the MACs differ
        assertFalse(net.duplicate().position(18).limit(38).equals(net.duplicate().position(56).limit(76)));
        // With a 5-byte header, 13 data bytes and a 20-byte HMAC-SHA1, the records span bytes
        // 0–37, 38–75 and 76–113. Bytes 75 and 113 are therefore the last MAC bytes of the second
        // and third records.
        net.put(75, (byte) (net.get(75) ^ 1));
        net.put(113, (byte) (net.get(113) ^ 1));

        AppDataRecordReader reader = reader(engine);
        CipherState peer = new CipherState(ProtocolVersion.TLS12, HMAC);
        // The reader's own CipherState with the same key checks each MAC in order. The first
        // record passes, and the other two must fail with BadPaddingException whatever their
        // content type.
        assertEquals(ByteBuffer.wrap(DATA), reader.decrypt(peer, RecordCipher.nullCipher, reader.unwrapAppData(net)));
        ByteBuffer second = reader.unwrapAppData(net);
        assertThrows(BadPaddingException.class, () -> reader.decrypt(peer, RecordCipher.nullCipher, second));
        ByteBuffer third = reader.unwrapAppData(net);
        assertThrows(BadPaddingException.class, () -> reader.decrypt(peer, RecordCipher.nullCipher, third));
    }

    @Test
    public void closeNotifyClosesThePeersInboundSide() throws Exception {
        SSLContext context = TestSupport.context(null, null);
        SSLEngine client = TestSupport.engine(context, true);
        SSLEngine server = TestSupport.engine(context, false);
        // closeOutbound before any handshake makes the next wrap emit close_notify and report
        // CLOSED.
        client.closeOutbound();
        ByteBuffer net = ByteBuffer.allocate(client.getSession().getPacketBufferSize());
        assertEquals(SSLEngineResult.Status.CLOSED, client.wrap(ByteBuffer.allocate(0), net).getStatus());
        assertTrue(client.isOutboundDone());
        net.flip();
        SSLEngineResult result = server.unwrap(net, ByteBuffer.allocate(100));
        assertEquals(SSLEngineResult.Status.CLOSED, result.getStatus());
        // Seven bytes make one alert record: a 5-byte header and two alert bytes, with no MAC or
        // encryption because no keys exist yet.
        assertEquals(7, result.bytesConsumed());
        assertTrue(server.isInboundDone());
        // the server answers with its own close_notify
        assertEquals(SSLEngineResult.HandshakeStatus.NEED_WRAP, result.getHandshakeStatus());
        net.clear();
        // The server's reply has the same size, and the client's unwrap of it closes the client's
        // inbound side, ending the exchange.
        assertEquals(7, server.wrap(ByteBuffer.allocate(0), net).bytesProduced());
        net.flip();
        assertEquals(SSLEngineResult.Status.CLOSED, client.unwrap(net, ByteBuffer.allocate(100)).getStatus());
        assertTrue(client.isInboundDone() && server.isOutboundDone());
    }
}
