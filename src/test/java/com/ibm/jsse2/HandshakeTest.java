/*
 * Drives the provider's SSLEngine through handshakes with TestSupport and checks how each run
 * ends, against itself and against the JDK's SunJSSE engines. In this suite a negotiation that
 * goes well stops at the key exchange: the client fails with an SSLKeyException and the server
 * then reports handshake_failure, which assertEndsAtTheKeyExchange captures. Other tests feed
 * hand-built or cut records to check refusals by alert name, buffer statuses, records split in two
 * and the SSLv2 hello path. Exception arrays follow TestSupport.handshake: index 0 for the client
 * and 1 for the server.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.TrustManager;

import org.junit.Test;

public class HandshakeTest {

    private static SSLContext context() throws Exception {
        return TestSupport.context(TestSupport.keyManagers(), TestSupport.trustManagers());
    }

    /**
     * The alert is matched by name inside the exception message, so a change of message text in
     * the engine breaks these checks.
     */
    private static void assertAlert(String alert, SSLException failure) {
        assertTrue(failure instanceof SSLHandshakeException);
        assertTrue(failure.getMessage(), failure.getMessage().contains(alert));
    }

    /** The client refuses the server's key; the server throws on the client's alert. */
    private static void assertEndsAtTheKeyExchange(SSLException[] failures) {
        assertTrue(failures[0] instanceof SSLHandshakeException);
        assertTrue(failures[0].getCause() instanceof SSLKeyException);
        assertAlert("handshake_failure", failures[1]);
    }

    @Test
    public void engineSettings() throws Exception {
        SSLContext context = context();
        // The host and port given here become the session's peer host and port before any
        // handshake.
        SSLEngine engine = context.createSSLEngine("example.org", 443);
        assertEquals("example.org", engine.getSession().getPeerHost());
        assertEquals(443, engine.getSession().getPeerPort());
        assertArrayEquals(ProtocolVersion.DEFAULT_PROTOCOLS, engine.getEnabledProtocols());
        engine.setEnabledProtocols(new String[] { "TLSv1.1" });
        assertArrayEquals(new String[] { "TLSv1.1" }, engine.getEnabledProtocols());
        // Unknown protocol and suite names are refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> engine.setEnabledProtocols(new String[] { "TLSv2" }));
        engine.setEnabledCipherSuites(new String[] { "TLS_RSA_WITH_AES_128_CBC_SHA" });
        assertArrayEquals(new String[] { "TLS_RSA_WITH_AES_128_CBC_SHA" }, engine.getEnabledCipherSuites());
        assertThrows(IllegalArgumentException.class, () -> engine.setEnabledCipherSuites(new String[] { "TLS_NONE" }));
        // The later setWantClientAuth clears the need flag, since the SSLEngine contract has the
        // two settings replace each other.
        engine.setNeedClientAuth(true);
        engine.setWantClientAuth(true);
        assertTrue(engine.getWantClientAuth() && !engine.getNeedClientAuth());
        // Before a handshake the session reports protocol NONE and the engine is not handshaking.
        assertEquals("NONE", engine.getSession().getProtocol());
        assertEquals(HandshakeStatus.NOT_HANDSHAKING, engine.getHandshakeStatus());
    }

    @Test
    public void twoEnginesReachTheKeyExchange() throws Exception {
        SSLContext context = context();
        SSLEngine client = context.createSSLEngine("localhost", 443);
        client.setUseClientMode(true);
        SSLEngine server = TestSupport.engine(context, false);
        // The server chooses TLSv1.2 and an AES-128 CBC SHA-256 suite from the defaults, and its
        // certificate reaches the client's session before the key exchange fails. After the
        // failure both engines are closed in both directions.
        assertEndsAtTheKeyExchange(TestSupport.handshake(client, server));
        assertEquals("TLSv1.2", client.getSession().getProtocol());
        assertEquals("TLS_RSA_WITH_AES_128_CBC_SHA256", server.getSession().getCipherSuite());
        assertEquals(server.getSession().getLocalCertificates()[0], client.getSession().getPeerCertificates()[0]);
        assertTrue(client.isInboundDone() && client.isOutboundDone() && server.isInboundDone() && server.isOutboundDone());
    }

    @Test
    public void serverWithoutKeyOrClientWithoutTrustEndTheHandshake() throws Exception {
        SSLContext context = context();
        // A server with an empty KeyManager array has no certificate to send, and each side must
        // then report handshake_failure.
        SSLEngine server = TestSupport.engine(TestSupport.context(new KeyManager[0], null), false);
        SSLException[] failures = TestSupport.handshake(TestSupport.engine(context, true), server);
        assertAlert("handshake_failure", failures[1]);
        assertAlert("handshake_failure", failures[0]);

        // A client with an empty TrustManager array refuses the server's certificate. Its own
        // exception wraps a CertificateException, the server sees certificate_unknown, and the one
        // certificate received stays in the client's session.
        SSLEngine client = TestSupport.engine(TestSupport.context(null, new TrustManager[0]), true);
        failures = TestSupport.handshake(client, TestSupport.engine(context, false));
        assertTrue(failures[0].getCause() instanceof CertificateException);
        assertAlert("certificate_unknown", failures[1]);
        assertEquals(1, client.getSession().getPeerCertificates().length);
    }

    @Test
    public void jdkPeersReachTheKeyExchange() throws Exception {
        SSLContext ours = context();
        // SunJSSE is initialised with the same key and trust managers, so only the engine
        // implementation differs.
        SSLContext jdk = SSLContext.getInstance("TLSv1.2", "SunJSSE");
        jdk.init(TestSupport.keyManagers(), TestSupport.trustManagers(), null);
        SSLEngine jdkServer = jdk.createSSLEngine();
        jdkServer.setUseClientMode(false);
        // Our client against the JDK server ends the same way as two of our engines.
        assertEndsAtTheKeyExchange(TestSupport.handshake(TestSupport.engine(ours, true), jdkServer));

        SSLEngine jdkClient = jdk.createSSLEngine();
        jdkClient.setUseClientMode(true);
        // The JDK client is limited to TLSv1.2 and one suite that both sides enable, so the run
        // reaches our server's key exchange code.
        jdkClient.setEnabledProtocols(new String[] { "TLSv1.2" });
        jdkClient.setEnabledCipherSuites(new String[] { "TLS_RSA_WITH_AES_128_CBC_SHA" });
        SSLException[] failures = TestSupport.handshake(jdkClient, TestSupport.engine(ours, false));
        // The server's failure comes from RSAClientKeyExchange, the frame at the top of its
        // cause's stack, and the JDK client then reports handshake_failure.
        assertTrue(failures[1].getCause() instanceof SSLKeyException);
        assertEquals(RSAClientKeyExchange.class.getName(), failures[1].getCause().getStackTrace()[0].getClassName());
        assertAlert("handshake_failure", failures[0]);
    }

    @Test
    public void messagesOutOfOrderOrWithoutCommonVersionEndTheHandshake() throws Exception {
        SSLContext context = context();
        SSLEngine client = TestSupport.engine(context, true);
        // Both engines are clients, so passing one's first flight to the other delivers a message
        // the receiver does not expect; pass returns the receiving client's exception.
        SSLEngine other = TestSupport.engine(context, true);
        // a ClientHello where a ServerHello is expected
        assertAlert("unexpected_message", TestSupport.pass(other, client));

        client = TestSupport.engine(context, true);
        // With no version in common the server refuses with protocol_version.
        client.setEnabledProtocols(new String[] { "TLSv1" });
        SSLEngine server = TestSupport.engine(context, false);
        server.setEnabledProtocols(new String[] { "TLSv1.2" });
        assertAlert("protocol_version", TestSupport.handshake(client, server)[1]);

        client = TestSupport.engine(context, true);
        server = TestSupport.engine(context, false);
        // With session creation disabled the server refuses the new session. The client receives
        // handshake_failure and its session keeps protocol NONE.
        server.setEnableSessionCreation(false);
        assertAlert("handshake_failure", TestSupport.handshake(client, server)[0]);
        assertEquals("NONE", client.getSession().getProtocol());
    }

    @Test
    public void handshakeMessagesAcrossRecords() throws Exception {
        SSLContext context = context();
        SSLEngine client = TestSupport.engine(context, true);
        ByteBuffer hello = ByteBuffer.allocate(1024);
        client.wrap(ByteBuffer.allocate(0), hello);
        hello.flip();
        // the ClientHello's record, cut in two records of the same type
        byte[] record = new byte[hello.remaining()];
        hello.get(record);
        // The body after the 5-byte header is cut in two: for a body of 201 bytes, half is 100 and
        // the second record carries 101. Each new record copies the first three header bytes and
        // writes its own two-byte length.
        int half = (record.length - 5) / 2;
        // One more header's worth of room is needed for the second record.
        ByteBuffer split = ByteBuffer.allocate(record.length + 5);
        split.put(record, 0, 3).putShort((short) half).put(record, 5, half);
        split.put(record, 0, 3).putShort((short) (record.length - 5 - half)).put(record, 5 + half, record.length - 5 - half);
        split.flip();

        SSLEngine server = TestSupport.engine(context, false);
        ByteBuffer data = ByteBuffer.allocate(100);
        // The first record leaves the ClientHello incomplete, so the server consumes it with OK
        // and still asks to unwrap. The second record completes the message, and the server then
        // has a reply to wrap and has chosen TLSv1.2.
        assertEquals(Status.OK, server.unwrap(split, data).getStatus());
        assertEquals(HandshakeStatus.NEED_UNWRAP, server.getHandshakeStatus());
        assertEquals(HandshakeStatus.NEED_WRAP, server.unwrap(split, data).getHandshakeStatus());
        assertEquals("TLSv1.2", server.getSession().getProtocol());
    }

    @Test
    public void partialRecordsSmallBuffersAndEarlyApplicationData() throws Exception {
        SSLContext context = context();
        SSLEngine client = TestSupport.engine(context, true);
        // Ten bytes cannot hold the ClientHello record, so the wrap reports BUFFER_OVERFLOW; the
        // next wrap, into a large buffer, still produces the hello.
        assertEquals(Status.BUFFER_OVERFLOW, client.wrap(ByteBuffer.allocate(0), ByteBuffer.allocate(10)).getStatus());
        ByteBuffer hello = ByteBuffer.allocate(1024);
        client.wrap(ByteBuffer.allocate(0), hello);
        hello.flip();

        SSLEngine server = TestSupport.engine(context, false);
        // A record one byte short gives BUFFER_UNDERFLOW and none of it is consumed, so the caller
        // can retry once more bytes arrive.
        ByteBuffer partial = hello.duplicate().limit(hello.limit() - 1);
        assertEquals(Status.BUFFER_UNDERFLOW, server.unwrap(partial, ByteBuffer.allocate(100)).getStatus());
        assertEquals(0, partial.position());

        // application data where the handshake is expected
        server.unwrap(hello, ByteBuffer.allocate(100));
        ByteBuffer data = ByteBuffer.wrap(new byte[] { 23, 3, 3, 0, 1, 42 });
        // The refusal is thrown from unwrap itself and carries the unexpected_message alert.
        assertAlert("unexpected_message", assertThrows(SSLException.class, () -> server.unwrap(data, ByteBuffer.allocate(100))));
    }

    @Test
    public void sslv2HelloIsAnsweredAndRefused() throws Exception {
        SSLEngine server = TestSupport.engine(context(), false);
        // an SSLv2 ClientHello offering TLSv1 and one suite
        byte[] hello = { (byte) 0x80, 12, 1, 3, 1, 0, 3, 0, 0, 0, 0, 0, 0, 0x2f };
        // The server refuses the SSLv2 hello with an exception, yet a wrap afterwards still
        // produces its answer, whose first five bytes are fixed here. No delegated task is left
        // pending.
        assertThrows(SSLException.class, () -> server.unwrap(ByteBuffer.wrap(hello), ByteBuffer.allocate(100)));
        ByteBuffer answer = ByteBuffer.allocate(100);
        server.wrap(ByteBuffer.allocate(0), answer);
        assertArrayEquals(new byte[] { (byte) 0x80, 3, 0, 0, 1 }, Arrays.copyOf(answer.array(), 5));
        assertNull(server.getDelegatedTask());
    }
}
