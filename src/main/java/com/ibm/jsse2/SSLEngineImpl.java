/*
 * Drives a TLS handshake through the SSLEngine wrap and unwrap calls, one record at a time. unwrap
 * feeds each incoming record to receive, which reassembles handshake messages and steps a state
 * machine kept in expected. Each step queues its replies in outputSink for wrap to hand out.
 * Protocol errors go through fatal, which queues an alert and marks both directions closed;
 * callers throw what it returns. Engine state is guarded by the engine's monitor, while Session's
 * volatile fields are read without it.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * The SSLEngine. Records go out through RecordWriter into outputSink, which
 * wrap empties, and come in through AppDataRecordReader. The handshake runs
 * up to the RSA key exchange: ClientHello, then ServerHello, Certificate and
 * ServerHelloDone, then the client's key exchange.
 */
final class SSLEngineImpl extends SSLEngine {

    private static final int PACKET_SIZE = 16921;
    /**
     * The largest plaintext one record carries, and the most room unwrap asks for before taking an
     * application data record.
     */
    private static final int APPLICATION_SIZE = 16384;
    // the most a record adds to its data: header, explicit IV, padding
    private static final int RECORD_OVERHEAD = 5 + 16 + 16;

    /**
     * Alert descriptions, sent as the second byte of an alert record. alertName turns them into
     * text.
     */
    private static final int CLOSE_NOTIFY = 0;
    private static final int UNEXPECTED_MESSAGE = 10;
    private static final int BAD_RECORD_MAC = 20;
    private static final int HANDSHAKE_FAILURE = 40;
    private static final int BAD_CERTIFICATE = 42;
    private static final int CERTIFICATE_UNKNOWN = 46;
    private static final int ILLEGAL_PARAMETER = 47;
    private static final int DECODE_ERROR = 50;
    private static final int PROTOCOL_VERSION = 70;

    /**
     * Queued records are handed out by wrap before any new application data is taken.
     */
    final RecordSink outputSink = new RecordSink();
    private final SSLContextImpl context;
    private final AppDataRecordReader reader = new AppDataRecordReader(this);
    private final Session session = new Session();

    // null protection until keys exist
    private RecordCipher readCipher = RecordCipher.nullCipher;
    private RecordCipher writeCipher = RecordCipher.nullCipher;
    private CipherState readMac = new CipherState();
    private CipherState writeMac = new CipherState();

    private ProtocolList enabledProtocols;
    private CipherSuiteList enabledSuites;
    private boolean clientMode;
    private boolean needClientAuth;
    private boolean wantClientAuth;
    private boolean sessionCreation = true;

    /**
     * Set by the first beginHandshake. wrap and unwrap call beginHandshake on first use.
     */
    private boolean started;
    // the type of the handshake message expected next; -1 for none
    private int expected = -1;
    // the version of the records: the negotiated one once chosen
    private ProtocolVersion version = ProtocolVersion.TLS10;
    /**
     * The version the ClientHello carried, whether sent or received. A ServerHello may not pick
     * anything above it.
     */
    private ProtocolVersion helloVersion;
    /**
     * The server's RSA key, chosen in serverHello and used to read the client's key exchange.
     */
    private PrivateKey privateKey;
    /**
     * Bytes of a handshake message still incomplete at the end of the last handshake record.
     */
    private final ByteArrayOutputStream handshakeData = new ByteArrayOutputStream();

    /**
     * Set by a received close_notify, by a fatal alert in either direction, or by closeInbound.
     * unwrap then returns CLOSED without reading.
     */
    private boolean inboundDone;
    // no more records but those in outputSink go out
    private boolean closing;

    SSLEngineImpl(SSLContextImpl context) {
        this(context, null, -1);
    }

    SSLEngineImpl(SSLContextImpl context, String host, int port) {
        super(host, port);
        this.context = context;
        this.enabledProtocols = new ProtocolList(context.enabledProtocols);
        // The suites start as a fresh list built from the defaults, which reorder then rearranges.
        this.enabledSuites = new CipherSuiteList(new ArrayList<>(CipherSuiteList.getDefaultSuites().getCipherSuites()));
        enabledSuites.reorder();
    }

    /**
     * True where application data goes out with its first byte in a record of
     * its own: block ciphers at SSLv3 and TLSv1.0, whose IVs are chained.
     */
    boolean canSend(RecordCipher cipher, ProtocolVersion protocolVersion) {
        return cipher.isExplicitIv() && protocolVersion.value <= ProtocolVersion.TLS10.value;
    }

    @Override
    public synchronized SSLEngineResult wrap(ByteBuffer[] srcs, int offset, int length, ByteBuffer dst) throws SSLException {
        // The first wrap on an engine not yet closed starts the handshake, so a client's
        // ClientHello is queued and handed out by this same call.
        if (!started && !closing) {
            beginHandshake();
        }
        int position = dst.position();
        int consumed = 0;
        // Queued records go out whole and in order, as many as fit. If even the first does not
        // fit, nothing is written. No application data is taken in the same call, so consumed
        // stays 0.
        if (!outputSink.isEmpty()) {
            if (dst.remaining() < outputSink.peek().remaining()) {
                return result(Status.BUFFER_OVERFLOW, 0, 0);
            }
            while (!outputSink.isEmpty() && dst.remaining() >= outputSink.peek().remaining()) {
                dst.put(outputSink.poll());
            }
        } else if (!closing && !writeCipher.isNull()) {
            OutputFragment fragment = new OutputFragment(srcs, offset, length, dst);
            int available = fragment.length();
            // Asks for room for the data, capped at one record's worth, plus the overhead and MAC
            // of two records. Example: 100 bytes with a 20 byte MAC need 100 + 2 * (37 + 20) = 214
            // bytes in dst.
            if (dst.remaining() < Math.min(available, APPLICATION_SIZE) + 2 * (RECORD_OVERHEAD + writeMac.macLength())) {
                return result(Status.BUFFER_OVERFLOW, 0, 0);
            }
            try {
                writer((byte) 23).writeAppData(fragment, writeMac, writeCipher);
            } catch (IOException e) {
                throw new SSLException(e);
            }
            // writeAppData moves the fragment past what it wrote, so the drop in its length is the
            // number of bytes consumed.
            consumed = available - fragment.length();
        }
        releaseIfClosed();
        // bytesProduced is measured from dst's position, so it covers every record put in this
        // call.
        return result(isOutboundDone() ? Status.CLOSED : Status.OK, consumed, dst.position() - position);
    }

    @Override
    public synchronized SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int offset, int length) throws SSLException {
        // Once inbound is done nothing more is read, and src is left alone.
        if (inboundDone) {
            return result(Status.CLOSED, 0, 0);
        }
        if (!started && !closing) {
            beginHandshake();
        }
        int position = src.position();
        int produced = 0;
        try {
            // A negative length, or a record not yet wholly in src, asks the caller for more bytes
            // and reports nothing consumed.
            int recordLength = reader.readRecordLength(src);
            if (recordLength < 0 || recordLength > src.remaining()) {
                return result(Status.BUFFER_UNDERFLOW, 0, 0);
            }
            // The content type is peeked with an absolute get at the record's first byte, before
            // unwrapAppData moves src.
            boolean appData = reader.handshakeStarted && src.get(position) == 23;
            // Example: a 16421 byte application data record with only 16000 bytes free across dsts
            // gives BUFFER_OVERFLOW, since the check asks for min(16421, 16384) = 16384.
            if (appData && remaining(dsts, offset, length) < Math.min(recordLength, APPLICATION_SIZE)) {
                return result(Status.BUFFER_OVERFLOW, 0, 0);
            }
            ByteBuffer data = reader.unwrapAppData(src);
            if (appData) {
                if (readCipher.isNull()) {
                    throw fatal(UNEXPECTED_MESSAGE, "Application data before the handshake", null);
                }
                // produced counts the whole decrypted payload. The loop then spreads it over dsts
                // in order, filling each buffer through a slice limited to what fits before moving
                // on.
                data = reader.decrypt(readMac, readCipher, data);
                produced = data.remaining();
                for (int i = offset; data.hasRemaining() && i < offset + length; i++) {
                    int n = Math.min(dsts[i].remaining(), data.remaining());
                    dsts[i].put(data.slice().limit(n));
                    data.position(data.position() + n);
                }
            } else {
                // Other records are decrypted into the reader, which is then drained in full and
                // passed on with its content type.
                reader.decrypt(readMac, readCipher, data);
                receive(reader.contentType(), reader.readAllBytes());
            }
        } catch (SSLHandshakeException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure becomes a fatal alert: bad_record_mac for BadPaddingException,
            // bad_certificate for CertificateException, and decode_error for everything else.
            int alert = e instanceof BadPaddingException ? BAD_RECORD_MAC
                    : e instanceof CertificateException ? BAD_CERTIFICATE : DECODE_ERROR;
            throw fatal(alert, String.valueOf(e.getMessage()), e);
        }
        // Both ciphers are released once inbound and outbound are done.
        releaseIfClosed();
        return result(inboundDone ? Status.CLOSED : Status.OK, src.position() - position, produced);
    }

    private static int remaining(ByteBuffer[] buffers, int offset, int length) {
        int remaining = 0;
        for (int i = offset; i < offset + length; i++) {
            remaining += buffers[i].remaining();
        }
        return remaining;
    }

    /**
     * The handshake status is read after the step, so it reflects any records just queued.
     */
    private SSLEngineResult result(Status status, int consumed, int produced) {
        return new SSLEngineResult(status, getHandshakeStatus(), consumed, produced);
    }

    private void releaseIfClosed() {
        if (inboundDone && isOutboundDone()) {
            readCipher.release();
            writeCipher.release();
        }
    }

    /** Takes a record's plaintext: alerts and handshake messages, whole or in parts. */
    private void receive(byte contentType, byte[] body) throws Exception {
        if (contentType == 21) {
            // Alerts must be exactly two bytes: level, then description.
            if (body.length != 2) {
                throw fatal(DECODE_ERROR, "Malformed alert", null);
            }
            // close_notify ends inbound and queues this engine's own close_notify, whatever its
            // level. Other warning alerts are ignored.
            if (body[1] == CLOSE_NOTIFY) {
                inboundDone = true;
                closeOutbound();
            } else if (body[0] == 2) {
                inboundDone = true;
                closing = true;
                outputSink.clear();
                throw new SSLHandshakeException("Received fatal alert: " + alertName(body[1]));
            }
        } else if (contentType == 22) {
            // Handshake messages may span records, and one record may hold several. Bytes are
            // gathered here and every complete message is handled in order.
            handshakeData.write(body);
            byte[] data = handshakeData.toByteArray();
            int offset = 0;
            // Each message has a 4 byte header: the type, then a 3 byte length. Example: a 10 byte
            // record whose header gives length 20 stays buffered. A following 14 byte record makes
            // 24, and the 4 + 20 byte message is handled.
            while (data.length - offset >= 4) {
                HandshakeInput header = new HandshakeInput(Arrays.copyOfRange(data, offset, offset + 4));
                int type = header.readByte();
                int length = header.readInt(3);
                if (data.length - offset - 4 < length) {
                    break;
                }
                offset += 4 + length;
                handle(type, new HandshakeInput(Arrays.copyOfRange(data, offset - length, offset)), length);
            }
            // Only the bytes past the last complete message are kept for the next record.
            handshakeData.reset();
            handshakeData.write(data, offset, data.length - offset);
        } else {
            // Records of type 23 also land here while reader.handshakeStarted is unset, so they
            // are refused too.
            throw fatal(UNEXPECTED_MESSAGE, "Unexpected " + RecordReader.contentTypeName(contentType) + " record", null);
        }
    }

    private void handle(int type, HandshakeInput input, int length) throws Exception {
        // Messages are accepted only in the order the steps set: a server expects 1, then 16, and
        // a client expects 2, 11, then 14. After the last step expected is -1.
        if (type != expected) {
            throw fatal(UNEXPECTED_MESSAGE, "Unexpected handshake message of type " + type, null);
        }
        switch (type) {
        case 1:
            serverHello(new ClientHello(input));
            expected = 16;
            break;
        case 2:
            ServerHello hello = new ServerHello(input);
            // The server may not pick a version this engine has not enabled, nor one above what
            // the ClientHello offered.
            if (!enabledProtocols.supports(hello.version) || hello.version.value > helloVersion.value) {
                throw fatal(PROTOCOL_VERSION, "Server chose " + hello.version, null);
            }
            if (!enabledSuites.containsSuite(hello.cipherSuite)) {
                throw fatal(ILLEGAL_PARAMETER, "Server chose " + hello.cipherSuite, null);
            }
            // From here on, records are written at the negotiated version.
            version = session.protocol = hello.version;
            session.suite = hello.cipherSuite;
            expected = 11;
            break;
        case 11:
            X509Certificate[] chain = new CertificateMessage(input).chain;
            // The chain is stored before the trust check, so getPeerCertificates returns it even
            // when the check fails.
            session.peerCertificates = chain;
            try {
                // Checked with the RSA auth type, the only key exchange this engine runs. An
                // IllegalArgumentException, which the trust manager may throw for an empty chain,
                // gets the same alert.
                context.getTrustManager().checkServerTrusted(chain, "RSA");
            } catch (CertificateException | IllegalArgumentException e) {
                throw fatal(CERTIFICATE_UNKNOWN, "Server certificate not trusted", e);
            }
            expected = 14;
            break;
        case 14:
            RSAClientKeyExchange keyExchange;
            try {
                // ServerHelloDone has no body to read. The client answers at once with a key
                // exchange built from the public key of the first certificate in the chain.
                keyExchange = new RSAClientKeyExchange(version, helloVersion, context.getRandom(),
                        session.peerCertificates[0].getPublicKey());
            } catch (IOException e) {
                throw fatal(HANDSHAKE_FAILURE, "RSA key exchange failed", e);
            }
            send(keyExchange);
            expected = -1;
            break;
        case 16:
            try {
                new RSAClientKeyExchange(helloVersion, version, context.getRandom(), input, length, privateKey);
            } catch (IOException e) {
                throw fatal(HANDSHAKE_FAILURE, "RSA key exchange failed", e);
            }
            expected = -1;
            break;
        }
    }

    /** Answers a ClientHello: the latest version both enable, a suite the client offers, the RSA key. */
    private void serverHello(ClientHello hello) throws Exception {
        // Recorded before any check, since the later key exchange step needs it.
        helloVersion = hello.version;
        ProtocolVersion chosen = enabledProtocols.getLatestUpTo(hello.version);
        if (chosen == null) {
            throw fatal(PROTOCOL_VERSION, "Client offered " + hello.version, null);
        }
        version = session.protocol = chosen;
        // Suites are tried in this engine's enabled order, so the server's preference wins. A
        // suite needs RSA key exchange and a minVersion no higher than the chosen version.
        // Example: with TLSv1.1 chosen (value 770), a suite with minVersion 771 is skipped.
        for (CipherSuite suite : enabledSuites.getCipherSuites()) {
            if (hello.cipherSuites.containsSuite(suite) && suite.keyExchange == CipherSuite.KeyExchange.K_RSA
                    && suite.minVersion <= chosen.value) {
                session.suite = suite;
                break;
            }
        }
        X509ExtendedKeyManager keyManager = context.getKeyManager();
        String alias = keyManager.chooseEngineServerAlias("RSA", null, this);
        // session.suite stays CipherSuite.NULL when no suite matched, so both failures end in
        // handshake_failure.
        if (session.suite == CipherSuite.NULL || alias == null) {
            throw fatal(HANDSHAKE_FAILURE, "No cipher suite or RSA key in common", null);
        }
        session.localCertificates = keyManager.getCertificateChain(alias);
        privateKey = keyManager.getPrivateKey(alias);
        // Three messages are queued in order, each in a record of its own, and all are handed out
        // by the following wrap calls.
        send(new ServerHello(chosen, context.getRandom(), session.suite));
        send(new CertificateMessage(session.localCertificates));
        send(new ServerHelloDone());
    }

    private RecordWriter writer(byte contentType) {
        RecordWriter writer = new RecordWriter(contentType, this);
        // Each record carries the engine's version at the time the writer is made. Records before
        // a ServerHello use the hello version, and later ones the negotiated one.
        writer.sessionInfo = version;
        return writer;
    }

    private void send(HandshakeMessage message) throws IOException {
        RecordWriter writer = writer((byte) 22);
        message.write(writer);
        writer.finishRecord(writeMac, writeCipher);
        if (HandshakeMessage.debug != null) {
            message.print(System.out);
        }
    }

    private void sendAlert(int level, int description) {
        RecordWriter writer = writer((byte) 21);
        // Two bytes: the level (1 for warning, 2 for fatal), then the description.
        writer.putInt8(level);
        writer.putInt8(description);
        try {
            writer.finishRecord(writeMac, writeCipher);
        } catch (IOException e) {
            throw new IllegalStateException(e); // records are written to memory
        }
        // closing is set only after the alert is queued, so the alert still goes out but no
        // application data follows it.
        closing = true;
    }

    /** Sends a fatal alert and closes the engine; returns the exception to throw. */
    private SSLHandshakeException fatal(int description, String message, Throwable cause) {
        // Once a close has begun, no further alert is queued.
        if (!closing) {
            sendAlert(2, description);
        }
        // Marks inbound done so later unwrap calls return CLOSED. The queued alert still goes out
        // through wrap.
        inboundDone = true;
        SSLHandshakeException exception = new SSLHandshakeException(message + " (" + alertName(description) + ")");
        exception.initCause(cause);
        return exception;
    }

    private static String alertName(int description) {
        switch (description) {
        case CLOSE_NOTIFY:
            return "close_notify";
        case UNEXPECTED_MESSAGE:
            return "unexpected_message";
        case BAD_RECORD_MAC:
            return "bad_record_mac";
        case HANDSHAKE_FAILURE:
            return "handshake_failure";
        case BAD_CERTIFICATE:
            return "bad_certificate";
        case CERTIFICATE_UNKNOWN:
            return "certificate_unknown";
        case ILLEGAL_PARAMETER:
            return "illegal_parameter";
        case DECODE_ERROR:
            return "decode_error";
        case PROTOCOL_VERSION:
            return "protocol_version";
        default:
            return "alert " + description;
        }
    }

    @Override
    public Runnable getDelegatedTask() {
        return null;
    }

    @Override
    public synchronized void beginHandshake() throws SSLException {
        // A closed engine, including one closed by a failed handshake, cannot start again.
        if (inboundDone || closing) {
            throw new SSLException("The engine is closed");
        }
        if (started) {
            return;
        }
        // started is set before the session-creation check, so a refused start is not retried, and
        // fatal closes the engine as well.
        started = true;
        if (!sessionCreation) {
            throw fatal(HANDSHAKE_FAILURE, "Session creation is disabled", null);
        }
        // A server only waits for the ClientHello.
        if (!clientMode) {
            expected = 1;
            return;
        }
        // The client offers its highest enabled version and uses it for the ClientHello record as
        // well.
        version = helloVersion = enabledProtocols.highestVersion;
        try {
            send(new ClientHello(helloVersion, context.getRandom(), enabledSuites.withEmptyRenegotiationInfo()));
        } catch (IOException e) {
            throw new SSLException(e);
        }
        expected = 2;
    }

    @Override
    public synchronized HandshakeStatus getHandshakeStatus() {
        // Queued records always mean NEED_WRAP. Otherwise the engine reports NEED_UNWRAP from
        // start until close, including after the last handshake step.
        if (!outputSink.isEmpty()) {
            return HandshakeStatus.NEED_WRAP;
        }
        return !started || inboundDone || closing ? HandshakeStatus.NOT_HANDSHAKING : HandshakeStatus.NEED_UNWRAP;
    }

    @Override
    public synchronized void closeInbound() {
        // Closing inbound also closes outbound, which queues close_notify.
        inboundDone = true;
        closeOutbound();
    }

    @Override
    public synchronized boolean isInboundDone() {
        return inboundDone;
    }

    @Override
    public synchronized void closeOutbound() {
        // Queues close_notify only once. isOutboundDone turns true only after wrap has handed it
        // out.
        if (!closing) {
            sendAlert(1, CLOSE_NOTIFY);
        }
    }

    @Override
    public synchronized boolean isOutboundDone() {
        return closing && outputSink.isEmpty();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return CipherSuiteList.getFullSuites().getSuiteNames();
    }

    @Override
    public synchronized String[] getEnabledCipherSuites() {
        return enabledSuites.getSuiteNames();
    }

    @Override
    public synchronized void setEnabledCipherSuites(String[] suites) {
        // Replaces the whole list, and the suites keep the order given here, since reorder is not
        // called again.
        enabledSuites = new CipherSuiteList(suites);
    }

    @Override
    public String[] getSupportedProtocols() {
        return ProtocolList.getDefaultProtocols().getNames();
    }

    @Override
    public synchronized String[] getEnabledProtocols() {
        return enabledProtocols.getNames();
    }

    @Override
    public synchronized void setEnabledProtocols(String[] protocols) {
        enabledProtocols = new ProtocolList(protocols);
    }

    @Override
    public SSLSession getSession() {
        // The same Session serves for the whole life of the engine, and its fields change as the
        // handshake advances.
        return session;
    }

    @Override
    public synchronized void setUseClientMode(boolean mode) {
        clientMode = mode;
    }

    @Override
    public synchronized boolean getUseClientMode() {
        return clientMode;
    }

    @Override
    public synchronized void setNeedClientAuth(boolean need) {
        // Need and want exclude each other: setting either clears the other.
        needClientAuth = need;
        wantClientAuth = false;
    }

    @Override
    public synchronized boolean getNeedClientAuth() {
        return needClientAuth;
    }

    @Override
    public synchronized void setWantClientAuth(boolean want) {
        wantClientAuth = want;
        needClientAuth = false;
    }

    @Override
    public synchronized boolean getWantClientAuth() {
        return wantClientAuth;
    }

    @Override
    public synchronized void setEnableSessionCreation(boolean flag) {
        sessionCreation = flag;
    }

    @Override
    public synchronized boolean getEnableSessionCreation() {
        return sessionCreation;
    }

    /** What the handshake has settled so far: version, suite and certificates. */
    private final class Session implements SSLSession {

        private final long creationTime = System.currentTimeMillis();
        /**
         * Guarded by the Session's own monitor, apart from the engine's.
         */
        private final Map<String, Object> values = new HashMap<>();
        /**
         * Volatile because the engine writes these under its own lock, while callers read them
         * through the session without it.
         */
        volatile ProtocolVersion protocol = ProtocolVersion.NONE;
        volatile CipherSuite suite = CipherSuite.NULL;
        volatile X509Certificate[] peerCertificates;
        volatile X509Certificate[] localCertificates;

        @Override
        public byte[] getId() {
            return new byte[0];
        }

        @Override
        public SSLSessionContext getSessionContext() {
            // Picks the context by the engine's mode at call time, not when the session was made.
            return clientMode ? context.engineGetClientSessionContext() : context.engineGetServerSessionContext();
        }

        @Override
        public long getCreationTime() {
            return creationTime;
        }

        @Override
        public long getLastAccessedTime() {
            return creationTime;
        }

        @Override
        public void invalidate() {
        }

        @Override
        public boolean isValid() {
            return false;
        }

        @Override
        public synchronized void putValue(String name, Object value) {
            values.put(name, value);
        }

        @Override
        public synchronized Object getValue(String name) {
            return values.get(name);
        }

        @Override
        public synchronized void removeValue(String name) {
            values.remove(name);
        }

        @Override
        public synchronized String[] getValueNames() {
            return values.keySet().toArray(new String[0]);
        }

        @Override
        public X509Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
            if (peerCertificates == null) {
                throw new SSLPeerUnverifiedException("Peer not known");
            }
            // Throws until a Certificate message has been received, and returns a new copy on each
            // call.
            return peerCertificates.clone();
        }

        @Override
        public X509Certificate[] getLocalCertificates() {
            return localCertificates == null ? null : localCertificates.clone();
        }

        @Override
        public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
            // The subject of the first certificate in the chain.
            return getPeerCertificates()[0].getSubjectX500Principal();
        }

        @Override
        public Principal getLocalPrincipal() {
            return localCertificates == null ? null : localCertificates[0].getSubjectX500Principal();
        }

        @Override
        public String getCipherSuite() {
            return suite.name;
        }

        @Override
        public String getProtocol() {
            return protocol.name;
        }

        @Override
        public String getPeerHost() {
            return SSLEngineImpl.this.getPeerHost();
        }

        @Override
        public int getPeerPort() {
            return SSLEngineImpl.this.getPeerPort();
        }

        @Override
        public int getPacketBufferSize() {
            return PACKET_SIZE;
        }

        @Override
        public int getApplicationBufferSize() {
            return APPLICATION_SIZE;
        }
    }
}
